/*
 * Hosts MainFragment and RecordFragment in a bare Activity, drives their clicks, and records each
 * callback the fragment makes on its listener into commands. host() builds a fresh activity, adds
 * the fragment with commitNow and drains the main looper. click() performs a click and drains
 * again, so posted work finishes before the assertions. ReceivedDvrDataService.m_bConnectedOK is a
 * static shared by every test, so host() and the @After hook both reset it to false, and each test
 * sets it true only where it wants the connected paths.
 */
package com.pelvevio.xiamen.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltavo.stkcamviewer.ListFileActivity;
import com.pelvevio.xiamen.dvr.fragment.MainFragment;
import com.pelvevio.xiamen.dvr.fragment.RecordFragment;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * MainFragment's tiles and RecordFragment's buttons in a plain host activity (the app itself
 * hosts neither); the host's commands are recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {

    /**
     * Filled by the listener stubs in call order; each test asserts the whole list at its end.
     */
    private final List<String> commands = new ArrayList<String>();
    private Activity host;

    @After
    public void linkDown() {
        // The flag is static, so a true left behind here would carry over into later tests in the
        // same JVM.
        ReceivedDvrDataService.m_bConnectedOK = false;
    }

    private <F extends Fragment> F host(F fragment) {
        ReceivedDvrDataService.m_bConnectedOK = false;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow creates the fragment's view synchronously, so getView() is non-null as soon as
        // host returns.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainTilesOpenScreensAndSendCommands() {
        MainFragment f = host(new MainFragment());
        f.setSetServiceCmd(new MainFragment.setServiceCmd() {
            public void takePhoto() { commands.add("photo"); }
            public void urgentRecord() { commands.add("urgent"); }
            public void openAudio(int para) { commands.add("audio " + para); }
            public void stopRec() { commands.add("stop"); }
            public void startRec() { commands.add("start"); }
            public void fmtSD() { commands.add("format"); }
            public void querySDStatues() { commands.add("sd"); }
        });
        RecyclerView tiles = f.getView().findViewById(R.id.recyclerview);
        // Six tiles are expected; tiles 1 to 5 are clicked below and tile 0 is not.
        assertEquals(6, tiles.getChildCount());
        // Tile 4 is the volume tile: child 0 is its icon and child 1 its label, and it starts with
        // main_close_volume.
        ViewGroup volume = (ViewGroup) tiles.getChildAt(4);
        assertEquals(host.getString(R.string.volume_control), ((TextView) volume.getChildAt(1)).getText().toString());
        assertEquals(R.drawable.main_close_volume, shadowOf(((ImageView) volume.getChildAt(0)).getDrawable()).getCreatedFromResId());

        click(tiles.getChildAt(1));
        // getNextStartedActivityForResult consumes the recorded start, so each check sees only the
        // intent from the latest click.
        IntentForResult photos = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(AmbaLocalFileActivity.class.getName(), photos.intent.getComponent().getClassName());
        // local.in = 1 is the extra that LocalMediaTest shows opening on the photos tab.
        assertEquals(1, photos.intent.getIntExtra("local.in", -1));
        assertEquals(MainFragment.MAINFRAGMENT_TO_LOCAL_PHOTO, photos.requestCode);

        click(tiles.getChildAt(2));
        IntentForResult sd = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ListFileActivity.class.getName(), sd.intent.getComponent().getClassName());
        // Returning RESULT_OK from the SD file list is what adds "stop" and "start" to commands,
        // as the final assertion shows.
        shadowOf(host).receiveResult(sd.intent, Activity.RESULT_OK, null);

        click(tiles.getChildAt(3));
        // While m_bConnectedOK is false, tile 3 only toasts the link error and records nothing.
        assertEquals(host.getString(R.string.warning_oplinkerror), ShadowToast.getTextOfLatestToast());
        ReceivedDvrDataService.m_bConnectedOK = true;
        click(tiles.getChildAt(4));
        click(tiles.getChildAt(5));
        // Trace: the SD list result gives stop and start, tile 4 gives "audio 1", tile 5 gives
        // urgent; tiles 1 to 3 add nothing.
        assertEquals(Arrays.asList("stop", "start", "audio 1", "urgent"), commands);
    }

    @Test
    public void recordButtonsSendCommandsAndFollowTheCard() {
        RecordFragment f = host(new RecordFragment());
        f.setStartServiceToRecListener(new RecordFragment.startServiceToRec() {
            public void firstStartOnresume() { }
            public void takePhoto() { commands.add("photo"); }
            public void startRec() { commands.add("start"); }
            public void urgentRecord() { commands.add("urgent"); }
            public void openAudio(int openFlag) { commands.add("audio " + openFlag); }
            public void stopRec() { commands.add("stop"); }
            public void pauseRecord() { }
            public void startReceivedThread() { commands.add("receive"); }
            public void startRecVideo() { commands.add("record"); }
        });
        View view = f.getView();
        // With no camera login, the error layout is visible and the video view is hidden.
        assertTrue("no camera login: the error shows", view.findViewById(R.id.network_error_layout).isShown());
        assertFalse(view.findViewById(R.id.videoView).isShown());

        // Urgent record while disconnected toasts the link error and records no command.
        click(view.findViewById(R.id.record_urgent_record_vertical_layout));
        assertEquals(host.getString(R.string.warning_oplinkerror), ShadowToast.getTextOfLatestToast());
        ReceivedDvrDataService.m_bConnectedOK = true;
        // With recstate 3, take-photo toasts tip_nosd instead of calling takePhoto, so "photo"
        // never appears in commands.
        f.setRecstate(3);
        click(view.findViewById(R.id.record_take_photo_vertical_layout));
        assertEquals(host.getString(R.string.tip_nosd), ShadowToast.getTextOfLatestToast());
        click(view.findViewById(R.id.record_volume_setting_vertical_layout));
        // The volume click records "audio 1" and leaves the static MainFragment.audioMode at 1.
        assertEquals(1, MainFragment.audioMode);

        // Zooming swaps the vertical bottom toolbar for the horizontal one.
        click(view.findViewById(R.id.zooming_vertical_layout));
        assertTrue(view.findViewById(R.id.toolbarBottom).isShown());
        assertFalse(view.findViewById(R.id.toolbarBottom_vertical).isShown());
        click(view.findViewById(R.id.record_sd_file_layout));
        IntentForResult sd = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ListFileActivity.class.getName(), sd.intent.getComponent().getClassName());
        // RecordFragment opens the SD file list with request code 3.
        assertEquals(3, sd.requestCode);
        shadowOf(host).receiveResult(sd.intent, Activity.RESULT_OK, null);
        // Trace: the volume click gives "audio 1"; RESULT_OK from the SD list gives stop, start,
        // receive and record.
        assertEquals(Arrays.asList("audio 1", "stop", "start", "receive", "record"), commands);
    }
}
