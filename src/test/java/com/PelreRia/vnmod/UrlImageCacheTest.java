/*
 * Serves a 40x20 PNG from a local HTTP server and checks that opening a dialog preloads the images
 * of dialogs its choices can open. Dialog a has a choice with an open action to b. Dialog b's
 * frames use one working url: texture and one missing one. The test polls until both are settled,
 * then checks size, aspect ratio, errors and binding.
 */
package com.PelreRia.vnmod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UrlImageCacheTest extends ModTestBase
{
    @Test
    public void linksSentAheadArePreloadedFromTheLoopback() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build the links.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/a.png", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        http.start();
        try
        {
            String base = "url:http://127.0.0.1:" + http.getAddress().getPort();
            // No context matches /nada.png, so that link fails to load while /a.png returns the
            // PNG bytes.
            String good = base + "/a.png", bad = base + "/nada.png";
            write("config/vnmod/a.json", "{'frames':[{'choices':[{'text':'x','actions':[{'type':'open','value':'b'}]}]}]}");
            write("config/vnmod/b.json", "{'frames':[{'body':{'texture':'" + good + "'}},{'body':{'texture':'" + bad + "'}}]}");
            host.join("Dev", false);
            run(host.server, "/vndialog open a Dev");
            // Polls at most 100 times, 20 ms apart (about two seconds), and ticks the host each
            // round.
            for (int i = 0; i < 100 && !UrlImageCache.areReady(Arrays.asList(good, bad)); i++)
            {
                Thread.sleep(20);
                host.tick();
            }
            // The key has a leading space but still resolves to the same image, giving its width
            // of 40.
            assertEquals(40, UrlImageCache.getWidth(" " + good));
            // A 40x20 image gives 20/40 = 0.5, so the ratio is height over width.
            assertEquals(0.5F, UrlImageCache.getAspectRatio(good), 0.0001F);
            assertNull(UrlImageCache.getError(good));
            assertTrue(UrlImageCache.bindImage(good));
            assertNotNull(UrlImageCache.getError(bad));
            assertFalse(UrlImageCache.bindImage(bad));
        }
        finally
        {
            // Stopping in finally releases the port even when an assertion fails.
            http.stop(0);
        }
    }
}
