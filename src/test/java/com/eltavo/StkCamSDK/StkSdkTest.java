package com.eltavo.StkCamSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.eltavo.stubcam.StkCamera;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The STK jobs through the SDK calls ReceivedDvrDataService, ListFileActivity and
 * PlaybackActivity make, against the stand-in camera on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StkSdkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StkCamera cam;
    private HandlerThread events;
    private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
    private final byte[] frame = new byte[200000];
    private final byte[] frameInfo = new byte[12];

    /** Starts the stand-in on 127.0.0.1 and the SDK link to it, as the service's startStk does. */
    public static StkCamera startCamera(File sd) throws Exception {
        StkCamera cam = new StkCamera(sd);
        IOCTLAPIs.m_ip = "127.0.0.1";
        IOCTLAPIs.m_tcpport = String.valueOf(cam.start(0));
        try (DatagramSocket free = new DatagramSocket(0)) {
            IOCTLAPIs.m_udpport = String.valueOf(free.getLocalPort());
        }
        IOCTLAPIs.IOCTL_Initialize();
        IOCTLAPIs.IOCTL_ConnectUdp_ByAddress("", "", "");
        assertEquals(AVAPIs.AV_ER_NoERROR, AVAPIs.avInitialize());
        AVAPIs.avClientStart();
        AVAPIs.avMediaResume();
        return cam;
    }

    @Before
    public void connect() throws Exception {
        cam = startCamera(tmp.newFolder("sd"));
        events = new HandlerThread("stk-events");
        events.start();
        AVAPIs.avBindEvent(new Handler(events.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void disconnect() {
        AVAPIs.avClientFileStop();
        AVAPIs.avClientStop();
        cam.stop();
        events.quit();
    }

    @Test
    public void liveFramesReachTheVideoBuffer() throws Exception {
        int n = nextFrame();
        assertEquals(0xFF, frame[0] & 0xff);
        assertEquals(0xD8, frame[1] & 0xff);
        assertEquals(1, frameInfo[3]);    // type 1: JPEG
        long first = timestamp();
        nextFrame();
        assertTrue(timestamp() > first);
        assertTrue(n > 1024);
    }

    @Test
    public void photoUrgentMicAndFormatAnswerFromTheCameraState() throws Exception {
        AVIOCTRLDEFs.SMsgAVIoctrlSetSnapshotReq photo = new AVIOCTRLDEFs.SMsgAVIoctrlSetSnapshotReq();
        photo.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlSetSnapshotReq.parseContent()));
        assertEquals(0, photo.result);

        AVIOCTRLDEFs.SMsgAVIoctrlRecordLockReq lock = new AVIOCTRLDEFs.SMsgAVIoctrlRecordLockReq();
        lock.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlRecordLockReq.parseContent()));
        assertEquals(0, lock.result);
        assertTrue(new File(cam.sd, "E/" + lock.sLockedRecFileName).isFile());

        // mic: stop recording, set, read back (openAudio)
        ioctl(AVIOCTRLDEFs.SMsgAVIoctrlSetRecReq.parseContent(0));
        ioctl(AVIOCTRLDEFs.SMsgAVIoctrlAudioRecSetReq.parseContent(0));
        AVIOCTRLDEFs.SMsgAVIoctrlAudioRecGetReq mic = new AVIOCTRLDEFs.SMsgAVIoctrlAudioRecGetReq();
        mic.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlAudioRecGetReq.parseContent()));
        assertEquals(0, mic.audio_record);

        // a card needing a format: status 1 (the card dialog), then 005F clears it and the files
        cam.cardError = true;
        AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq card = new AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq();
        card.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq.parseContent()));
        assertEquals(1, card.card_status);
        AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq format = new AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq();
        format.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq.parseContent()));
        assertEquals(0, format.result);
        card.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq.parseContent()));
        assertEquals(0, card.card_status);
        assertTrue(fileList().isEmpty());

        ioctl(AVIOCTRLDEFs.SMsgAVIoctrlSetRecReq.parseContent(1));
        AVIOCTRLDEFs.SMsgAVIoctrlRecstateGetReq state = new AVIOCTRLDEFs.SMsgAVIoctrlRecstateGetReq();
        state.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlRecstateGetReq.parseContent()));
        assertEquals(1, state.recstate);
    }

    @Test
    public void settingsAreSetAndReadBack() throws Exception {
        ioctl(AVIOCTRLDEFs.SMsgAVIoctrlSetRecReq.parseContent(0));
        ioctl(AVIOCTRLDEFs.SMsgAVIoctrlResolutionSetReq.parseContent(2));
        AVIOCTRLDEFs.SMsgAVIoctrlResolutionGetReq res = new AVIOCTRLDEFs.SMsgAVIoctrlResolutionGetReq();
        res.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlResolutionGetReq.parseContent()));
        assertEquals(2, res.resolution);

        ioctl(AVIOCTRLDEFs.SMsgAVIoctrlRectimeSetReq.parseContent(180));
        AVIOCTRLDEFs.SMsgAVIoctrlRectimeGetReq recTime = new AVIOCTRLDEFs.SMsgAVIoctrlRectimeGetReq();
        recTime.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlRectimeGetReq.parseContent()));
        assertEquals(180, recTime.rectime);

        assertEquals(3, custom(IntenetUrl.SET_GSENSOR_LOW));
        assertEquals(3, custom(IntenetUrl.GET_GSENSOR));
        assertEquals(120, custom(IntenetUrl.SET_STOP_CAR_RECORD_TIME_120));
        assertEquals(120, custom(IntenetUrl.GET_STOP_CAR_RECORD_TIME));
        byte[] isp = customResp(IntenetUrl.SEARCH_DVR_ISP_VERSION);
        assertEquals("1.24r2", isp[isp.length - 4] + "." + isp[isp.length - 3] + "r" + isp[isp.length - 2]);

        // Wi-Fi: read, then change the password and the channel (updataPassword, updataChannel)
        AVIOCTRLDEFs.SMsgAVIoctrlApsettingGetReq ap = new AVIOCTRLDEFs.SMsgAVIoctrlApsettingGetReq();
        ap.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlApsettingGetReq.parseContent()));
        assertTrue(ap.sSSID.contains("TOYOTA_DVR"));
        ioctl(AVIOCTRLDEFs.SMsgAVIoctrlApsettingSetReq.parseContent(ap.sSSID, "newpass99", 11));
        ap.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlApsettingGetReq.parseContent()));
        assertEquals("newpass99", ap.sPASSWORD);
        assertEquals(11, ap.channelnumber);
    }

    @Test
    public void fileListFillsThePhotoEventAndPlaybackTabs() throws Exception {
        int photos = 0, events = 0, videos = 0;
        for (AVIOCTRLDEFs.SFileInfo f : fileList()) {
            if (f.sFileName.endsWith(".JPG"))
                photos++;
            else if (f.sKeyFlag == 'E' || f.sKeyFlag == 'R')
                events++;
            else
                videos++;
            assertTrue(f.bFileNameLong);
            assertTrue(f.sDateTime.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        assertEquals(1, photos);
        assertEquals(2, events);
        assertEquals(2, videos);
    }

    @Test
    public void downloadReportsProgressAndLandsInTheFolder() throws Exception {
        AVIOCTRLDEFs.SFileInfo clip = largestFile();
        File dir = tmp.newFolder("DCIM");
        cam.readDelayMs = 150;
        assertEquals(0, AVAPIs.avDownloadFile(dir + "/" + clip.sFileName));
        assertEquals(AVAPIs.AV_ER_DOWNLOAD_BUSY, AVAPIs.avDownloadFile(dir + "/" + clip.sFileName));
        Message progress = event(AVAPIs.AV_MSG_FILEDOWN_PROGRESS);
        assertTrue(progress.arg1 > 0 && progress.arg1 < clip.nFileLength);
        assertEquals(clip.sFileName, ((AVIOCTRLDEFs.SFileInfo) event(AVAPIs.AV_MSG_FILEDOWN_OK).obj).sFileName);
        assertArrayEquals(onCamera(clip), Files.readAllBytes(new File(dir, clip.sFileName).toPath()));
    }

    @Test
    public void downloadResumesFromItsTmpFile() throws Exception {
        AVIOCTRLDEFs.SFileInfo clip = largestFile();
        File dir = tmp.newFolder("DCIM");
        byte[] partial = new byte[5000];    // what an interrupted download left, marked with zeros
        Files.write(new File(dir, clip.sFileName + "_" + Long.toHexString(clip.nFileLength) + ".tmp").toPath(), partial);
        assertEquals(0, AVAPIs.avDownloadFile(dir + "/" + clip.sFileName));
        event(AVAPIs.AV_MSG_FILEDOWN_OK);
        byte[] got = Files.readAllBytes(new File(dir, clip.sFileName).toPath());
        byte[] want = onCamera(clip);
        assertEquals(want.length, got.length);
        assertArrayEquals(partial, Arrays.copyOf(got, 5000));
        assertArrayEquals(Arrays.copyOfRange(want, 5000, want.length), Arrays.copyOfRange(got, 5000, got.length));
        assertEquals(AVAPIs.AV_ER_FILENAME_INVALID, AVAPIs.avDownloadFile(dir + "/NOSUCH.AVI"));
    }

    @Test
    public void deleteOneAndBatchAndRefuseReadOnly() throws Exception {
        ArrayList<AVIOCTRLDEFs.SFileInfo> before = fileList();
        int deleted = 0;
        for (AVIOCTRLDEFs.SFileInfo f : before) {
            int[] type = new int[1];
            AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq del = new AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq();
            del.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq.parseContent(f.sFileName, 162), type));
            assertEquals(162, type[0]);
            assertEquals(f.sKeyFlag == 'R' ? 1 : 0, del.result);    // read-only files stay
            deleted += del.result == 0 ? 1 : 0;
        }
        assertEquals(before.size() - 1, deleted);
        assertEquals(1, fileList().size());
    }

    @Test
    public void playbackStartsAtTheSeekPointAndStops() throws Exception {
        AVAPIs.avMediaPause();    // MainActivity pauses the live view before the file screens
        AVIOCTRLDEFs.SFileInfo clip = largestFile();
        Thread.sleep(300);    // the paused UDP socket is released when its receive returns
        assertEquals(20 * StkCamera.FRAME_MS, AVAPIs.avPlaybackStart(clip.sFileName, 0));
        frameAt(0);
        assertEquals(20 * StkCamera.FRAME_MS, AVAPIs.avPlaybackStart(clip.sFileName, 1500));
        frameAt(1500);
        nextFrame();
        assertTrue(timestamp() > 1500 && timestamp() < 2000);    // the clip goes on from the seek point
        AVAPIs.avPlaybackStop();
        assertEquals(0, AVAPIs.avPlaybackStart("NOSUCHFILE.AVI", 0));    // not in the list: PlaybackActivity fails
    }

    @Test
    public void thumbnailArrivesAsABitmap() throws Exception {
        AVIOCTRLDEFs.SFileInfo clip = largestFile();
        AVAPIs.avClientFileStart();
        AVAPIs.avGetThumbnail(clip.sFileName);
        AVIOCTRLDEFs.SThumbNail thumb = (AVIOCTRLDEFs.SThumbNail) event(AVAPIs.AV_MSG_FILETHUMBNAIL_ONE_READY).obj;
        assertEquals(clip.sFileName, thumb.sFileName);
        assertNotNull(thumb.bmpThumbnail);
    }

    @Test
    public void liveStreamIsRecordedLocallyAsAviAndMov() throws Exception {
        nextFrame();
        File avi = new File(tmp.getRoot(), "live.avi"), mov = new File(tmp.getRoot(), "live.mov");
        assertEquals(AVAPIs.AV_ER_LOCREC_NOTYET_RUN, AVAPIs.avStopLocalRecVideo(0));
        assertEquals(0, AVAPIs.avStartLocalRecVideo(avi.getPath(), AVAPIs.AV_MEDIAFILE_TYPE_AVI));
        assertEquals(AVAPIs.AV_ER_LOCREC_ALREADY_RUN, AVAPIs.avStartLocalRecVideo(mov.getPath(), 1));
        Thread.sleep(800);
        assertEquals(0, AVAPIs.avStopLocalRecVideo(AVAPIs.AV_MEDIAFILE_TYPE_AVI));
        String head = new String(Files.readAllBytes(avi.toPath()), "ISO-8859-1");
        assertTrue(head.startsWith("RIFF") && head.contains("AVI ") && head.contains("movi"));

        assertEquals(0, AVAPIs.avStartLocalRecVideo(mov.getPath(), AVAPIs.AV_MEDIAFILE_TYPE_MP4));
        Thread.sleep(800);
        assertEquals(0, AVAPIs.avStopLocalRecVideo(AVAPIs.AV_MEDIAFILE_TYPE_MP4));
        String movie = new String(Files.readAllBytes(mov.toPath()), "ISO-8859-1");
        assertTrue(movie.contains("mdat") && movie.contains("moov"));
        assertFalse(AVAPIs.avGetLocalRecStatus());
    }

    @Test
    public void snapshotSavesTheLastLiveFrame() throws Exception {
        int n = nextFrame();
        File jpg = new File(tmp.getRoot(), "snap.jpg");
        assertEquals(0, AVAPIs.avCaptureLocalPicture(jpg.getPath()));
        assertArrayEquals(Arrays.copyOf(frame, n), Files.readAllBytes(jpg.toPath()));
    }

    // ---- helpers: the same polling the service's threads do, with bounded waits

    private byte[] ioctl(byte[] req) throws InterruptedException {
        return ioctl(req, new int[1]);
    }

    private byte[] ioctl(byte[] req, int[] type) throws InterruptedException {
        AVAPIs.avSendIOCtrl(0, 18, req, req.length);
        byte[] buf = new byte[1024];
        for (int i = 0; i < 500; i++) {
            int n = AVAPIs.avRecvIOCtrl(0, type, buf, buf.length, 1000);
            if (n > 0)
                return Arrays.copyOf(buf, n);
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to IOCTL " + (req[1] & 0xff));
    }

    private byte[] customResp(byte[] req) throws InterruptedException {
        AVIOCTRLDEFs.SMsgAVIoctrlCustomReq c = new AVIOCTRLDEFs.SMsgAVIoctrlCustomReq();
        c.analyzeContent(ioctl(AVIOCTRLDEFs.SMsgAVIoctrlCustomReq.parseContent(req)));
        int sum = 0;
        for (int i = 0; i < c.bufResp.length - 1; i++)
            sum += c.bufResp[i] & 0xff;
        assertEquals(sum % 255, c.bufResp[c.bufResp.length - 1] & 0xff);
        return c.bufResp;
    }

    private int custom(byte[] req) throws InterruptedException {
        byte[] resp = customResp(req);
        return resp[resp.length - 2] & 0xff;
    }

    private int nextFrame() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            int n = AVAPIs.avRecvFrameData(0, frame, frame.length, frameInfo, 12, new int[2]);
            if (n > 0)
                return n;
            Thread.sleep(10);
        }
        throw new AssertionError("no video frame");
    }

    // frames still in flight from before a start or seek are passed over
    private void frameAt(long ts) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            nextFrame();
            if (timestamp() == ts)
                return;
        }
        throw new AssertionError("no frame at " + ts);
    }

    private long timestamp() {
        long ts = 0;
        for (int i = 4; i < 12; i++)
            ts = ts << 8 | (frameInfo[i] & 0xff);
        return ts;
    }

    private Message event(int what) throws InterruptedException {
        for (Message m; (m = messages.poll(10, TimeUnit.SECONDS)) != null; )
            if (m.what == what)
                return m;
        throw new AssertionError("no event " + what);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<AVIOCTRLDEFs.SFileInfo> fileList() throws InterruptedException {
        AVAPIs.avGetFileList();
        return (ArrayList<AVIOCTRLDEFs.SFileInfo>) event(AVAPIs.AV_MSG_FILELIST_READY).obj;
    }

    private AVIOCTRLDEFs.SFileInfo largestFile() throws InterruptedException {
        AVIOCTRLDEFs.SFileInfo best = null;
        for (AVIOCTRLDEFs.SFileInfo f : fileList())
            if (best == null || f.nFileLength > best.nFileLength)
                best = f;
        return best;
    }

    private byte[] onCamera(AVIOCTRLDEFs.SFileInfo f) throws Exception {
        return Files.readAllBytes(new File(cam.sd, (char) f.sKeyFlag + "/" + f.sFileName).toPath());
    }
}
