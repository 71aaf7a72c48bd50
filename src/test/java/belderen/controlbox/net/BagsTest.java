/*
 * Drives the bags screen against the service started by AppRun: each test opens Activity_ViewBag
 * for a consolidate id and then picks actions from the options spinner, whose positions are the
 * constants below. choose returns the dialog that an option opened. The waiting helpers idle the
 * main looper while moving its clock, because the list fades out and back in, until the shown bag
 * number, label and list match. Assertions then read the bag's state on the service through bag.
 * Covered are choosing bags, inserting and removing waybills (refused answers included), closing
 * with weight and package type and reopening, cancelling the close dialog before its lookup
 * answers, and a consolidate with no bags.
 */
package belderen.controlbox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ServiceStandIn.BagState;

/** Job 16: the bags of a consolidate and their waybills. */
public class BagsTest extends AppRun {

    /**
     * Positions in the options spinner; positions not listed are not exercised here.
     */
    private static final int INSERT = 1, INSERT_NEW_BAG = 2, REMOVE = 3, CLOSE = 4, SELECT_BAG = 6;

    /** The bags screen as Activity_Consolidate starts it. */
    private Activity_ViewBag bags(String consolidate) {
        // The session is stored before the screen starts, as after login, with "false" as its last
        // field.
        storeSession("false");
        // start runs the activity through setup, so its creation and first loading have begun when
        // this returns.
        return start(new Intent(app, Activity_ViewBag.class).putExtra("ConsolidateId", consolidate));
    }

    /** Idles the main looper, moving its clock on too (the list hides itself after a fade). */
    private static void waitFor(BooleanSupplier condition) {
        // Each poll advances the main clock by 100 ms on top of the 20 ms real sleep in idleUntil,
        // so delayed fades and posted results both get through.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The waybills the list shows (none while it is hidden). */
    private static List<String> shown(Activity_ViewBag screen) {
        ListView list = screen.findViewById(R.id.ListViewBagDetails);
        List<String> items = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A hidden list counts as empty, so a wait cannot match the stale list of the previous bag
        // while it fades.
        if (list.getVisibility() == View.VISIBLE && adapter != null)
            for (int i = 0; i < adapter.getCount(); i++)
                items.add(adapter.getItem(i).toString());
        return items;
    }

    /** Waits until the screen shows this bag, its label (null: any) and its waybills. */
    private static void showsBag(Activity_ViewBag screen, String bag, String label, String... waybills) {
        // All three must hold in the same poll; a null label skips the textView8 check.
        waitFor(() -> text(screen, R.id.txtBagNumber).equals(bag)
                && (label == null || text(screen, R.id.textView8).equals(label))
                && shown(screen).equals(List.of(waybills)));
    }

    private void waitInfo(Activity_ViewBag screen, int message) {
        // Compares the info line with the resource's text, so the wait ends once that message is
        // shown.
        waitFor(() -> text(screen, R.id.textinfo).equals(app.getString(message)));
    }

    /** Bag 2 of consolidate 501 (open, CB1003), picked in the chooser. */
    private Activity_ViewBag bag2() {
        Activity_ViewBag screen = bags("501");
        // For a consolidate with bags, the chooser dialog appears on load.
        idleUntil(() -> latestDialog() != null);
        // As a user would, wait until the first bag behind the chooser is loaded before choosing.
        showsBag(screen, "1", "Closed", "CB1001", "CB1002");
        // Item 1 of the chooser is bag "2".
        shadowOf(latestDialog().getListView()).performItemClick(1);
        showsBag(screen, "2", "Open", "CB1003");
        return screen;
    }

    private static Dialog choose(Activity_ViewBag screen, int option) {
        ((Spinner) screen.findViewById(R.id.SpinerOptionsBag)).setSelection(option);
        // Idling lets the spinner's selection listener run and show its dialog before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the insert dialog and taps its button; waits for the answer's message. */
    private void insert(Activity_ViewBag screen, Dialog dialog, String waybill, String bag, int message) {
        type(dialog, R.id.txtGuideNumber, waybill);
        type(dialog, R.id.txtBagnumber, bag);
        dialog.findViewById(R.id.btnInsertWayBill).performClick();
        // Returns only once the expected message is on the info line, so consecutive calls see
        // each answer in turn.
        waitInfo(screen, message);
    }

    private BagState bag(String consolidate, int number) {
        // The bag as the service holds it, for checks that go beyond what the screen shows.
        return service.bag(consolidate, number);
    }

    @Test
    public void theChosenBagsWaybillsFillTheList() {
        Activity_ViewBag screen = bags("501");
        idleUntil(() -> latestDialog() != null);
        AlertDialog chooser = latestDialog();
        ListAdapter choices = chooser.getListView().getAdapter();
        // The chooser lists the bag numbers in order, 1 then 2.
        assertEquals(List.of("1", "2"), List.of(choices.getItem(0).toString(), choices.getItem(1).toString()));
        assertEquals(2, choices.getCount());
        // Behind the chooser the first bag is shown, with its own label.
        showsBag(screen, "1", "Closed", "CB1001", "CB1002");
        // The consolidate id from the intent extra is shown on the screen.
        assertEquals("501", text(screen, R.id.TextconsolidateidBagNumber));

        shadowOf(chooser.getListView()).performItemClick(1);
        showsBag(screen, "2", "Open", "CB1003");

        choose(screen, SELECT_BAG);
        // The old chooser would still be the latest dialog, so this waits for the new one before
        // clicking.
        idleUntil(() -> latestDialog() != chooser);
        shadowOf(latestDialog().getListView()).performItemClick(0);
        showsBag(screen, "1", "Closed", "CB1001", "CB1002");
    }

    @Test
    public void aWaybillGoesIntoBagsAndComesOut() {
        Activity_ViewBag screen = bag2();

        // Into the bag shown, after the answers that refuse it.
        Dialog insert = choose(screen, INSERT);
        // The insert dialog is prefilled with the bag now shown.
        assertEquals("2", ((EditText) insert.findViewById(R.id.txtBagnumber)).getText().toString());
        insert(screen, insert, "CB9999", "2", R.string.CheckWaybill);
        insert(screen, insert, "CB2001", "2", R.string.CountryOrProduct);
        insert(screen, insert, "CB1001", "2", R.string.WaybillOtherBag);
        insert(screen, insert, "CB1004", "9", R.string.WaybillError);
        // After the four refusals, the lowercase cb1004 is accepted and stored as CB1004, as the
        // next two checks show.
        insert(screen, insert, "cb1004", "2", R.string.WaybillInserted);
        showsBag(screen, "2", "Open", "CB1003", "CB1004");
        assertEquals(List.of("CB1003", "CB1004"), bag("501", 2).waybills());
        // Dismissed so that it is not left open under the dialogs of later options.
        insert.dismiss();

        // Out through the remove dialog.
        Dialog remove = choose(screen, REMOVE);
        type(remove, R.id.txtGuideNumberRemove, "CB1004");
        remove.findViewById(R.id.btnRemoveWaybill).performClick();
        waitInfo(screen, R.string.WaybillWasRemove);
        showsBag(screen, "2", "Open", "CB1003");
        assertEquals(List.of("CB1003"), bag("501", 2).waybills());

        // Into a new bag, whose number the dialog proposes.
        insert = choose(screen, INSERT_NEW_BAG);
        // Consolidate 501 already has bags 1 and 2, so the new-bag dialog proposes 3.
        assertEquals("3", ((EditText) insert.findViewById(R.id.txtBagnumber)).getText().toString());
        insert(screen, insert, "CB1004", "3", R.string.WaybillInserted);
        showsBag(screen, "3", "Open", "CB1004");
        assertEquals(List.of("CB1004"), bag("501", 3).waybills());
        insert.dismiss();

        // Out through a long press on the list.
        ListView list = screen.findViewById(R.id.ListViewBagDetails);
        // The only row is CB1004, so the first child is the one the long press deletes.
        list.getChildAt(0).performLongClick();
        AlertDialog ask = latestDialog();
        // The question ends with the waybill of the pressed row after a space.
        assertEquals(app.getString(R.string.DoYouWantDeleteWaybill) + " CB1004", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitInfo(screen, R.string.WaybillWasRemove);
        // The wait checks that the list shows nothing once bag 3 is empty.
        waitFor(() -> shown(screen).isEmpty());
        assertTrue(bag("501", 3).waybills().isEmpty());

        // The insert dialog given a bag number hands both to the screen.
        Dialog_insertwaybill given = new Dialog_insertwaybill();
        Bundle arguments = new Bundle();
        arguments.putString("BagNumber", "2");
        given.setArguments(arguments);
        given.show(screen.getFragmentManager(), "insert");
        // Idling gives the fragment transaction time to show the dialog before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = given.getDialog();
        assertEquals("2", ((TextView) dialog.findViewById(R.id.txtBagnumber)).getText().toString());
        type(dialog, R.id.txtGuideNumber, "CB1004");
        dialog.findViewById(R.id.btnInsertWayBill).performClick();
        waitInfo(screen, R.string.WaybillInserted);
        // The re-inserted waybill follows CB1003 in bag 2.
        assertEquals(List.of("CB1003", "CB1004"), bag("501", 2).waybills());
    }

    @Test
    public void aBagClosesWithWeightAndTypeAndOpensAgain() {
        Activity_ViewBag screen = bag2();

        Dialog close = choose(screen, CLOSE);
        assertEquals("2", ((EditText) close.findViewById(R.id.txtbolsa)).getText().toString());
        Spinner types = close.findViewById(R.id.spinnerPackageTypeClosebag);
        // Package types arrive asynchronously, so the spinner has no adapter until they do.
        idleUntil(() -> types.getAdapter() != null);
        // Three entries, with "Box" at position 1, which is the one chosen below.
        assertEquals(3, types.getAdapter().getCount());
        assertEquals("Box", types.getAdapter().getItem(1).toString());
        types.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        type(close, R.id.txtPeso, "8.5");
        close.findViewById(R.id.btnClosedBag).performClick();
        waitInfo(screen, R.string.BagWasClosed);
        assertEquals("Closed", text(screen, R.id.textView8));
        BagState closed = bag("501", 2);
        assertTrue(closed.closed());
        assertEquals("8.5", closed.weight());
        // The service stores the typed weight as text and the chosen type's name.
        assertEquals("Box", closed.packageType());

        // A waybill action on the closed bag asks to open it first.
        Dialog open = choose(screen, INSERT);
        // On a closed bag the insert option shows the open button in place of the insert form.
        assertTrue(open.findViewById(R.id.btnokbag).isShown());
        open.findViewById(R.id.btnokbag).performClick();
        waitInfo(screen, R.string.BagOpened);
        assertEquals("Open", text(screen, R.id.textView8));
        assertFalse(bag("501", 2).closed());
    }

    @Test
    public void aCloseDialogClosedBeforeItsAnswerLeavesTheScreenAlone() throws InterruptedException {
        Activity_ViewBag screen = bag2();

        // Online: the user closes the dialog before the package types come back.
        List<Runnable> held = new ArrayList<>();
        // Background tasks are queued instead of run, so the dialog can be cancelled before its
        // package types come back.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        choose(screen, CLOSE).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring the executor lets later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) {
            // Each held task runs to its end on its own thread; the idle that follows delivers the
            // results to the cancelled dialog.
            Thread answer = new Thread(task);
            answer.start();
            answer.join();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Offline: the user closes it before it gives up after 3 s.
        networkOff();
        choose(screen, CLOSE).cancel();
        // Moving the clock 3 s lets the offline lookup give up while the dialog is already gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The screen still shows bag 2 after both late answers.
        assertEquals("2", text(screen, R.id.txtBagNumber));
    }

    @Test
    public void aConsolidateWithNoBagAsksForTheWaybillOfBag1() {
        Activity_ViewBag screen = bags("502");
        // With no bag, the insert dialog opens directly in place of the chooser.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog insert = ShadowDialog.getLatestDialog();
        // Bag 1 is proposed, since the consolidate has no bag yet.
        assertEquals("1", ((EditText) insert.findViewById(R.id.txtBagnumber)).getText().toString());
        insert(screen, insert, "CB1004", "1", R.string.WaybillInserted);
        showsBag(screen, "1", "Open", "CB1004");
        assertEquals(List.of("CB1004"), bag("502", 1).waybills());
    }
}
