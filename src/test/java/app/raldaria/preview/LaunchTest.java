/*
 * Robolectric tests for the launch tab: the form's blockers and name checks, a launch whose
 * picture upload fails, and a signed-in user's launched coins appearing on the launch tab and the
 * owned feed. They reuse JournalTest's app() and view helpers and fake replies through TestNet.
 * They sign into the wallet by writing its static fields.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 84-85: launching a coin and the coins you launched. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private TestNet net;

    @Before public void up() throws Exception { net = new TestNet(); }
    /**
     * Both the database session and the wallet are static, so both are signed out after each test.
     */
    @After public void down() throws Exception { Supa.signOut(); Wallet.signOut(); net.close(); }

    static void walletSignIn(String address) throws Exception {
        // Sets Wallet's static token, id and address by reflection, so the app sees a wallet
        // signed in at that address.
        for (String[] f : new String[][]{{"token", "wtok"}, {"id", "w-1"}, {"address", address}}) {
            java.lang.reflect.Field field = Wallet.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
    }

    /**
     * Edit fields are found by their placeholder hint.
     */
    static EditText field(View root, String hint) { return (EditText) JournalTest.find(root, hint); }

    @Test public void launchFormListsBlockersAndRefusesBlockedNames() {
        MainActivity a = JournalTest.app();
        a.show("launch");
        // Practice mode, no wallet, no name and no picture each show as a blocker.
        JournalTest.has(a.root, "You're on practice money.");
        JournalTest.has(a.root, "No wallet is signed in.");
        JournalTest.has(a.root, "The coin needs a name.");
        JournalTest.has(a.root, "The coin needs a picture.");
        field(a.root, "Raldaria Cat").setText("Spicy Cat");
        field(a.root, "ZCAT").setText("spcy");
        assertTrue(JournalTest.find(a.root, "The coin needs a name.") == null);
        // A lower-case ticker is shown in capitals.
        JournalTest.has(a.root, "SPCY");                              // tickers are capitals
        assertTrue(JournalTest.find(a.root, "will not be launched") == null);
        field(a.root, "Raldaria Cat").setText("R.e.t-a-r-d");       // a spaced-out slur
        JournalTest.has(a.root, "That name will not be launched from Raldaria.");
        // The check also catches letters repeated in a row.
        assertTrue(Launch.hateful("rrreeetard"));
        // A look-alike letter from another alphabet makes the name count as a copy.
        field(a.root, "Raldaria Cat").setText("B\u043enk");          // a Cyrillic o
        JournalTest.has(a.root, "That name is a copy.");
        JournalTest.tap(a.root, "Launch coin");                      // blocked: says why, no sheet
        // With blockers left the tap opens no sheet, so the stack stays empty.
        assertEquals(0, a.stack.size());
    }

    @Test public void launchUploadsThePictureAndDetailsThenReportsAFailedUpload() throws Exception {
        net.on("/pump.fun/api/ipfs", 500, "{}");
        MainActivity a = JournalTest.app();
        a.getSharedPreferences("app", 0).edit().putString("mode", "live").commit();
        walletSignIn("Owner1111111111111111111111111111111111111");
        a.show("launch");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri pic = Uri.parse("content://media/picked/1");
        // The picked picture is served through the content resolver and handed back as the
        // picker's result.
        shadowOf(a.getContentResolver()).registerInputStream(pic, new ByteArrayInputStream(png.toByteArray()));
        a.onActivityResult(Launch.PICK, Activity.RESULT_OK, new Intent().setData(pic));
        TestNet.until(() -> TestNet.shows(a.root, "Tap to change it."));
        field(a.root, "Raldaria Cat").setText("Moon Cat");
        field(a.root, "ZCAT").setText("MCAT");
        a.walletSol = 1;
        // Setting a wallet balance and repainting leaves no blockers, which the next line checks.
        a.launch.paint();
        assertTrue(String.valueOf(a.launch.blockers()), a.launch.blockers().isEmpty());
        JournalTest.tap(a.root, "Launch coin");
        JournalTest.has(JournalTest.top(a), "Launch Moon Cat?");
        JournalTest.tap(JournalTest.top(a), "Launch it");
        TestNet.until(() -> TestNet.shows(a.root, "The picture wouldn't upload (500). Nothing was launched."));
        String upload = net.requests("/pump.fun/api/ipfs").get(0).getBody().readUtf8();
        // The upload body carries the name, the ticker and the PNG bytes.
        assertTrue(upload.contains("Moon Cat") && upload.contains("MCAT") && upload.contains("PNG"));
        // The failed launch leaves no work counted in flight.
        assertEquals(0, Live.inFlight.get());
        JournalTest.has(a.root, "Launch coin");                      // the form is usable again
    }

    @Test public void yourLaunchedCoinsShowOnTheLaunchTabAndTheOwnedFeed() throws Exception {
        // The server lists one coin launched by the signed-in user.
        net.on("/db.example/rest/v1/launches", "[{\"mint\":\"MintZ\",\"symbol\":\"ZCAT\",\"name\":\"Z Cat\"}]");
        net.on("/api.geckoterminal.com/api/v2/networks/solana/tokens/multi/MintZ",
                "{\"data\":[{\"attributes\":{\"address\":\"MintZ\",\"symbol\":\"ZCAT\",\"name\":\"Z Cat\",\"price_usd\":\"0.001\","
                + "\"market_cap_usd\":\"1000000\"},\"relationships\":{\"top_pools\":{\"data\":[{\"id\":\"solana_PoolZ\"}]}}}]}");
        MainActivity a = JournalTest.app();
        a.show("launch");
        assertTrue(JournalTest.find(a.root, "Your coins") == null);   // signed out: no list
        JournalTest.signIn();
        a.show("launch");
        TestNet.until(() -> TestNet.shows(a.root, "Your coins"));
        JournalTest.has(a.root, "Z Cat");
        // The row is two levels above its name text.
        View row = (View) JournalTest.find(a.root, "Z Cat").getParent().getParent();
        row.performLongClick();
        // Long-pressing the row opens the coin's page on the launch site, built from its mint.
        assertEquals("https://pump.fun/coin/MintZ", shadowOf(a).getNextStartedActivity().getDataString());
        a.show("home");
        a.pickFeed("owned");
        TestNet.until(() -> TestNet.shows(a.ownedList, "ZCAT"));
        // The owned feed looked the mint up with its top pools included.
        assertTrue(net.requests("/api.geckoterminal.com/api/v2/networks/solana/tokens/multi/MintZ?include=top_pools").size() > 0);
    }
}
