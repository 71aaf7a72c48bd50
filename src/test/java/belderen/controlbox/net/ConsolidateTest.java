/*
 * Drives the consolidate screen: a search by number fills a one-row card list, and the options
 * spinner opens the bags screen (position 1) or opens (2) or closes (3) the consolidate after a
 * confirmation dialog. The search and confirm helpers wait until the Search button is enabled
 * again, since it is disabled during loading. Checks compare the card fields, the info line and
 * the service's records and call log.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

/** Job 15: the consolidate screen. */
public class ConsolidateTest extends AppRun {

    private Activity_Consolidate screen() {
        storeSession("false");
        Activity_Consolidate screen = start(new Intent(app, Activity_Consolidate.class));
        // The device reports the field that holds the focus (the layout's requestFocus);
        // Robolectric's getCurrentFocus answers only what the run tells it.
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.txtConsolidateNumber));
        // Holding the focus on the number field matches what the device reports, so the screen's
        // focus-dependent code sees it.
        return screen;
    }

    private static String info(Activity_Consolidate screen) {
        return ((TextView) screen.findViewById(R.id.txtinfo)).getText().toString();
    }

    /** Types a number, taps Search and waits until the button is back from "Loading...". */
    private static void search(Activity_Consolidate screen, String number) {
        ((EditText) screen.findViewById(R.id.txtConsolidateNumber)).setText(number);
        screen.findViewById(R.id.btnSearchCon).performClick();
        // Search is disabled while loading, so the wait ends when the answer has been applied.
        idleUntil(() -> screen.findViewById(R.id.btnSearchCon).isEnabled());
    }

    /** The card's row, once the list has bound it. */
    private static View card(Activity_Consolidate screen) {
        RecyclerView list = screen.findViewById(R.id.reciclerConsolidate);
        // Waits until the list has bound its single card.
        idleUntil(() -> list.getChildCount() == 1);
        return list.getChildAt(0);
    }

    private static void choose(Activity_Consolidate screen, int option) {
        ((Spinner) screen.findViewById(R.id.Options)).setSelection(option);
        // Idling lets the spinner's listener act on the selection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks Open or Close, confirms, and waits for the reload that shows the call's message. */
    private void confirm(Activity_Consolidate screen, int option, String expectedMessage) {
        choose(screen, option);
        AlertDialog ask = latestDialog();
        // Option 2 asks to open and option 3 to close, each naming consolidate 501.
        assertEquals((option == 2 ? "Do you want to open consolidate " : "Do you want to close consolidate ")
                + "501 ?", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the message comes with the reload, which re-enables Search
        // only at its end.
        idleUntil(() -> info(screen).equals(expectedMessage) && screen.findViewById(R.id.btnSearchCon).isEnabled());
    }

    @Test
    public void aConsolidateNumberShowsItsCard() {
        Activity_Consolidate screen = screen();
        EditText field = screen.findViewById(R.id.txtConsolidateNumber);
        screen.findViewById(R.id.btnSearchCon).performClick();
        assertEquals(app.getString(R.string.PleaseFillthisField), field.getError().toString());
        // An empty number shows the field error without calling the service.
        assertTrue(service.calls().isEmpty());

        search(screen, "501");
        // After a successful search the info line holds the number found.
        assertEquals("501", info(screen));
        View card = card(screen);
        assertEquals("501", text(card, R.id.txtIdConsolidate));
        assertEquals("Guatemala Hub", text(card, R.id.txtAgency));
        assertEquals("045-12345675", text(card, R.id.txtAwb));
        // Missing values are shown as "None".
        assertEquals("None", text(card, R.id.txtDateClosed));
        assertEquals("2024-03-06T10:30:00", text(card, R.id.txtAirFlightDate));
        assertEquals("GT", text(card, R.id.txtCountry));
        assertEquals("2", text(card, R.id.txtBags));
        assertEquals("3", text(card, R.id.txtWayBills));
        // The options spinner appears only once a card is shown.
        assertTrue(screen.findViewById(R.id.Options).isShown());

        search(screen, "999");
        // An unknown number shows ConsolidateNotFound on the info line.
        assertEquals(app.getString(R.string.ConsolidateNotFound), info(screen));

        search(screen, "502");
        card = card(screen);
        assertEquals("502", text(card, R.id.txtIdConsolidate));
        // Consolidate 502 has no AWB and no flight date, so both show "None".
        assertEquals("None", text(card, R.id.txtAwb));
        assertEquals("None", text(card, R.id.txtAirFlightDate));
        assertEquals("0", text(card, R.id.txtBags));
        assertEquals("0", text(card, R.id.txtWayBills));
        // View bags with no bag: the message first, the bags screen after a short pause.
        choose(screen, 1);
        assertEquals(app.getString(R.string.Consolidate_no_bag), info(screen));
        // With no bag the screen shows its message first and starts nothing yet.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Moving the clock 600 ms releases the delayed start of the bags screen for 502.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("502", shadowOf(screen).getNextStartedActivity().getStringExtra("ConsolidateId"));
    }

    @Test
    public void theOptionsCloseAndOpenItAndOpenItsBags() {
        Activity_Consolidate screen = screen();
        search(screen, "501");

        confirm(screen, 3, app.getString(R.string.ClosingConsolidate));
        assertTrue(service.consolidate("501").closed());
        assertFalse(text(card(screen), R.id.txtDateClosed).equals("None"));
        // Closing an already closed one answers ClosedConsolidate and leaves it closed.
        confirm(screen, 3, app.getString(R.string.ClosedConsolidate));
        assertTrue(service.consolidate("501").closed());

        confirm(screen, 2, app.getString(R.string.OpeningConsolidate));
        assertFalse(service.consolidate("501").closed());
        // Reopening resets the closed date on the card to "None".
        assertEquals("None", text(card(screen), R.id.txtDateClosed));
        confirm(screen, 2, app.getString(R.string.OpenedConsolidate));
        // The four confirmed open and close actions account for all calls whose method ends in
        // "Consolidate".
        long calls = service.calls().stream().filter(c -> c.method().endsWith("Consolidate")).count();
        assertEquals(4, calls);

        choose(screen, 1);
        Intent bags = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity_ViewBag.class.getName(), bags.getComponent().getClassName());
        assertEquals("501", bags.getStringExtra("ConsolidateId"));
        // Opening the bags screen also finishes this one.
        assertTrue(screen.isFinishing());
    }
}
