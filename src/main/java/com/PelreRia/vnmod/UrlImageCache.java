package com.PelreRia.vnmod;

import com.PelreRia.vnmod.server.PreloadLinks;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

import org.apache.commons.io.IOUtils;

/**
 * Imagens das cenas. Uma chave {@code url:http(s)://...} e baixada em segundo plano, decodificada
 * com ImageIO e enviada ao gerenciador de texturas na thread do cliente; qualquer outra chave e um
 * caminho em {@code assets/vnmod/textures/}. As chaves sao comparadas sem o {@code url:} e sem
 * espacos nas pontas.
 */
@SideOnly(Side.CLIENT)
public final class UrlImageCache
{
    private static final float DEFAULT_ASPECT = 1.0F;
    private static final int TIMEOUT_MS = 10000;

    private static final class Entry
    {
        volatile boolean loading = true;
        volatile String error;
        volatile int width;
        volatile int height;
        volatile ResourceLocation texture;
    }

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<String, Entry>();

    private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(2, new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "VNMod imagens");
            t.setDaemon(true);
            return t;
        }
    });

    private UrlImageCache()
    {
    }

    private static String key(String raw)
    {
        String k = raw == null ? "" : raw.trim();
        return k.startsWith("url:") ? k.substring(4).trim() : k;
    }

    public static boolean isUrl(String raw)
    {
        return raw != null && raw.trim().startsWith("url:");
    }

    /** As chaves {@code url:} citadas num JSON de cena. */
    public static List<String> extractUrls(String json)
    {
        // The same links, in the same order, as the server's PreloadLinks finds.
        return new ArrayList<String>(PreloadLinks.extractUrls(json));
    }

    /** Comeca a carregar as imagens que ainda nao foram pedidas. */
    public static void preload(List<String> keys)
    {
        for (String k : keys) entry(k);
    }

    /** True quando nenhuma delas esta mais carregando (as que falharam nao seguram a cena). */
    public static boolean areReady(List<String> keys)
    {
        boolean ready = true;
        for (String k : keys) ready &= !entry(k).loading;
        return ready;
    }

    /** Liga a textura da imagem; nunca espera: false enquanto carrega ou se falhou. */
    public static boolean bindImage(String raw)
    {
        Entry e = entry(raw);
        if (e.texture == null) return false;
        Minecraft.func_71410_x().func_110434_K().func_110577_a(e.texture);
        return true;
    }

    /** Largura em pixels; 0 ou menos enquanto nao se sabe. */
    public static int getWidth(String raw)
    {
        return entry(raw).width;
    }

    /** Altura / largura, ou 1 enquanto nao se sabe. */
    public static float getAspectRatio(String raw)
    {
        Entry e = entry(raw);
        return e.width > 0 ? e.height / (float) e.width : DEFAULT_ASPECT;
    }

    /** A falha do carregamento; null enquanto carrega ou se deu certo. */
    public static String getError(String raw)
    {
        return entry(raw).error;
    }

    private static Entry entry(String raw)
    {
        final String k = key(raw);
        Entry e = ENTRIES.get(k);
        if (e != null) return e;
        final Entry novo = new Entry();
        e = ENTRIES.putIfAbsent(k, novo);
        if (e != null) return e;
        if (isUrl(raw))
        {
            DOWNLOADS.execute(new Runnable()
            {
                public void run()
                {
                    download(k, novo);
                }
            });
        }
        else
        {
            loadBundled(k, novo);
        }
        return novo;
    }

    private static void download(String url, final Entry e)
    {
        try
        {
            if (!url.startsWith("http://") && !url.startsWith("https://"))
            {
                throw new IllegalArgumentException("link sem http(s)");
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (con.getResponseCode() != 200) throw new IllegalStateException("HTTP " + con.getResponseCode());
            InputStream in = con.getInputStream();
            final BufferedImage img;
            try
            {
                img = ImageIO.read(in);
            }
            finally
            {
                IOUtils.closeQuietly(in);
            }
            if (img == null) throw new IllegalStateException("nao e uma imagem");
            // A textura so pode ser criada na thread do cliente.
            Minecraft.func_71410_x().func_152344_a(new Runnable()
            {
                public void run()
                {
                    e.texture = Minecraft.func_71410_x().func_110434_K()
                            .func_110578_a("vnmod_url", new DynamicTexture(img));
                    e.width = img.getWidth();
                    e.height = img.getHeight();
                    e.loading = false;
                }
            });
        }
        catch (Exception ex)
        {
            e.error = ex.getClass().getSimpleName() + ": " + ex.getMessage();
            e.loading = false;
        }
    }

    private static void loadBundled(String path, Entry e)
    {
        ResourceLocation location = new ResourceLocation("vnmod", "textures/" + path);
        InputStream in = null;
        try
        {
            in = Minecraft.func_71410_x().func_110442_L().func_110536_a(location).func_110527_b();
            BufferedImage img = ImageIO.read(in);
            if (img == null) throw new IllegalStateException("nao e uma imagem");
            e.width = img.getWidth();
            e.height = img.getHeight();
            e.texture = location;
        }
        catch (Exception ex)
        {
            e.error = ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }
        finally
        {
            IOUtils.closeQuietly(in);
            e.loading = false;
        }
    }
}
