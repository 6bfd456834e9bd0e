/*
 * Checks that a server without the signing key stays silent: after 210 ticks no challenge request
 * has reached the joined player, and a challenge response sent to the server gets no signature
 * message back.
 */
package com.PelreRia.vnmod.server;

import com.PelreRia.vnmod.ModTestBase;
import com.PelreRia.vnmod.activation.ActivationMessages;
import com.PelreRia.vnmod.activation.ServerSigner;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ActivationServerTest extends ModTestBase
{
    @Test
    public void withoutThePrivateKeyNoChallengeIsAskedAndNoneIsSigned()
    {
        assertFalse(ServerSigner.hasKey());
        EntityPlayerMP alex = host.join("Alex", false);
        for (int i = 0; i < 210; i++) host.tick();
        assertNull(last(alex, ActivationMessages.ChallengeRequest.class));
        // A response is sent anyway, and with no key the server must not answer it.
        sendToServer(new ActivationMessages.ChallengeResponse(new byte[32]));
        assertNull(last(alex, ActivationMessages.SignatureMessage.class));
    }
}
