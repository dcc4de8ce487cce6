/*
 * Checks the activation offer that appears before a new game, using a local BillingGateway that
 * returns a set answer. offer() points the Activation-URL property at that gateway and drives the
 * menus to the result screen. Each test then checks ActivationClient.activated, the message text
 * and where the soft keys lead. GameDriver's constructor clears activated, so every test starts
 * unpaid.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ActivationTest {
    private static GameDriver offer(String url) throws Exception {
        GameDriver.setAppProperty("Activation-URL", url);
        GameDriver game = new GameDriver().toMainMenu();
        game.press(GameDriver.FIRE);
        assertEquals("new game asks for the activation first", 122, game.screen());
        game.press(GameDriver.LEFT_SOFT);
        assertEquals(121, game.screen());
        // This polls for up to 100 frames with a 50 ms sleep between them, about five seconds in
        // all, because the answer is waited for in real time rather than in frames.
        for (int i = 0; i < 100 && game.screen() != 120; i++) {
            game.frame();
            Thread.sleep(50);
        }
        assertEquals(120, game.screen());
        return game;
    }

    private static String message() {
        return GameCanvas.Activation.getMessage();
    }

    @Test
    public void unpaidAnswerIsShownAndLeadsBackToTheOffer() throws Exception {
        BillingGateway gateway = new BillingGateway(0, BillingGateway.UNPAID);
        try {
            GameDriver game = offer("http://127.0.0.1:" + gateway.port() + "/bizcontrol/OrderSingleGame");
            // The order the gateway received must begin with this form-encoded prefix.
            assertTrue(gateway.lastOrder.startsWith("sender=202&cpId="));
            assertFalse(ActivationClient.activated);
            assertTrue(message(), message().contains("115"));
            game.press(GameDriver.LEFT_SOFT);
            assertEquals(122, game.screen());
            // From the offer, right soft returns to the main menu, screen 1.
            game.press(GameDriver.RIGHT_SOFT);
            assertEquals(1, game.screen());
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void paidAnswerLetsTheNewGameGoOn() throws Exception {
        BillingGateway gateway = new BillingGateway(0, "1300");
        try {
            GameDriver game = offer("http://127.0.0.1:" + gateway.port() + "/bizcontrol/OrderSingleGame");
            assertTrue(ActivationClient.activated);
            assertTrue(message(), message().contains("1300"));
            game.press(GameDriver.LEFT_SOFT);
            assertEquals(1, game.screen());
            // Ten frames pass before fire, so the menu is ready to accept it, as in
            // GameDriver.toMainMenu.
            game.frames(10);
            game.press(GameDriver.FIRE);
            assertEquals(116, game.screen());
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void failedRequestSaysSo() throws Exception {
        BillingGateway gateway = new BillingGateway(0, "1300");
        // The gateway is stopped before any request, so the connection fails and the message must
        // report status code 2.
        gateway.stop();
        GameDriver game = offer("http://127.0.0.1:" + gateway.port() + "/bizcontrol/OrderSingleGame");
        assertFalse(ActivationClient.activated);
        assertTrue(message(), message().contains("状态码：2"));
        game.press(GameDriver.LEFT_SOFT);
        assertEquals(122, game.screen());
    }
}
