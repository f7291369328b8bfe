/*
 * Exercises the STK SDK's static AVAPIs calls against an StkCamera on 127.0.0.1. The calls covered
 * are file download with resume, thumbnails, local recording of the live stream, the AVI and MOV
 * recorders on their own, stall handling and snapshots. startCamera sets the static IOCTLAPIs
 * address and ports, then initializes and starts the client. It is public so that the screen tests
 * can reuse it. connect binds a Handler on its own HandlerThread, which copies each SDK message
 * into a queue. event then polls that queue for one message type, discarding the others.
 * disconnect stops the file channel, the client, the camera and the thread, in that order.
 */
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

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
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
 * The STK SDK's own calls that no screen makes (local AVI and MOV recording of the live stream,
 * local snapshot, thumbnails) and a download that resumes, against the stand-in camera on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StkSdkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StkCamera cam;
    private HandlerThread events;
    private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
    /**
     * Receives each frame from nextFrame; a read returns its length, which is at most 200,000
     * bytes.
     */
    private final byte[] frame = new byte[200000];
    private final byte[] frameInfo = new byte[12];

    /** Starts the stand-in on 127.0.0.1 and the SDK link to it, as the service's startStk does. */
    public static StkCamera startCamera(File sd) throws Exception {
        StkCamera cam = new StkCamera(sd);
        IOCTLAPIs.m_ip = "127.0.0.1";
        // start(0) returns the TCP port the camera actually took, and that port is stored as the
        // command port.
        IOCTLAPIs.m_tcpport = String.valueOf(cam.start(0));
        // Binding port 0 lets the system pick an unused UDP port. Closing the socket right after
        // frees that port for the SDK to bind.
        try (DatagramSocket free = new DatagramSocket(0)) {
            IOCTLAPIs.m_udpport = String.valueOf(free.getLocalPort());
        }
        IOCTLAPIs.IOCTL_Initialize();
        IOCTLAPIs.IOCTL_ConnectUdp_ByAddress("", "", "");
        // The start stops here if the connect check in avInitialize fails.
        assertEquals(AVAPIs.AV_ER_NoERROR, AVAPIs.avInitialize());
        AVAPIs.avClientStart();
        // The client is started before media is resumed, so that nextFrame has frames to read.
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
                // The Looper recycles a message once handleMessage returns, so a copy is queued
                // instead of the original.
                messages.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void disconnect() {
        // The file channel is stopped before the client, and the camera before the event thread
        // ends.
        AVAPIs.avClientFileStop();
        AVAPIs.avClientStop();
        cam.stop();
        events.quit();
    }

    @Test
    public void downloadResumesFromItsTmpFile() throws Exception {
        AVIOCTRLDEFs.SFileInfo clip = largestFile();
        File dir = tmp.newFolder("DCIM");
        byte[] partial = new byte[5000];    // what an interrupted download left, marked with zeros
        // The partial file is named from the clip's name and its length in hex. For example, a
        // 1,000,000-byte clip gives NAME_f4240.tmp.
        Files.write(new File(dir, clip.sFileName + "_" + Long.toHexString(clip.nFileLength) + ".tmp").toPath(), partial);
        // Returning 0 means the download started; it runs on in the background until
        // AV_MSG_FILEDOWN_OK.
        assertEquals(0, AVAPIs.avDownloadFile(dir + "/" + clip.sFileName));
        // Iterates a copy of the camera's file map, and tries each other file while the first
        // download is still running.
        for (AVIOCTRLDEFs.SFileInfo other : new ArrayList<AVIOCTRLDEFs.SFileInfo>(AVAPIs.m_camera.fileMap.values()))
            if (!other.sFileName.equals(clip.sFileName))    // a second download is refused and leaves the first alone
                assertEquals(-20103, AVAPIs.avDownloadFile(dir + "/" + other.sFileName));
        event(AVAPIs.AV_MSG_FILEDOWN_OK);
        byte[] got = Files.readAllBytes(new File(dir, clip.sFileName).toPath());
        byte[] want = onCamera(clip);
        assertEquals(want.length, got.length);
        // The first 5000 bytes are still the zeros from the tmp file, and the rest match the
        // camera's bytes from offset 5000. This shows the download continued at the tmp file's
        // length instead of starting over.
        assertArrayEquals(partial, Arrays.copyOf(got, 5000));
        assertArrayEquals(Arrays.copyOfRange(want, 5000, want.length), Arrays.copyOfRange(got, 5000, got.length));
        // Checked after the first download has finished, so it is the unknown name that is refused
        // and not a busy channel.
        assertEquals(AVAPIs.AV_ER_FILENAME_INVALID, AVAPIs.avDownloadFile(dir + "/NOSUCH.AVI"));
    }

    @Test
    public void thumbnailArrivesAsABitmap() throws Exception {
        AVIOCTRLDEFs.SFileInfo clip = largestFile();
        // The file channel is opened before the thumbnail requests; disconnect closes it with
        // avClientFileStop.
        AVAPIs.avClientFileStart();
        AVAPIs.avGetThumbnail("NOSUCH.AVI");    // a name not in the list is skipped
        AVAPIs.avGetThumbnail(clip.sFileName);
        // The first ready event must belong to the real clip, since the unknown name produced
        // none.
        AVIOCTRLDEFs.SThumbNail thumb = (AVIOCTRLDEFs.SThumbNail) event(AVAPIs.AV_MSG_FILETHUMBNAIL_ONE_READY).obj;
        assertEquals(clip.sFileName, thumb.sFileName);
        assertNotNull(thumb.bmpThumbnail);
    }

    @Test
    public void liveStreamIsRecordedLocallyAsAviAndMov() throws Exception {
        // Waits until the live stream delivers a frame, so the recordings have video to write.
        nextFrame();
        File avi = new File(tmp.getRoot(), "live.avi"), mov = new File(tmp.getRoot(), "live.mov");
        assertEquals(AVAPIs.AV_ER_LOCREC_NOTYET_RUN, AVAPIs.avStopLocalRecVideo(0));
        assertEquals(0, AVAPIs.avStartLocalRecVideo(avi.getPath(), AVAPIs.AV_MEDIAFILE_TYPE_AVI));
        // A second start is refused while one recording runs, whatever the type asked for.
        assertEquals(AVAPIs.AV_ER_LOCREC_ALREADY_RUN, AVAPIs.avStartLocalRecVideo(mov.getPath(), 1));
        Thread.sleep(800);
        assertEquals(0, AVAPIs.avStopLocalRecVideo(AVAPIs.AV_MEDIAFILE_TYPE_AVI));
        String head = new String(Files.readAllBytes(avi.toPath()), "ISO-8859-1");
        // Checks the AVI layout: the RIFF tag, the AVI form type and a movi list.
        assertTrue(head.startsWith("RIFF") && head.contains("AVI ") && head.contains("movi"));

        assertEquals(0, AVAPIs.avStartLocalRecVideo(mov.getPath(), AVAPIs.AV_MEDIAFILE_TYPE_MP4));
        Thread.sleep(800);
        assertEquals(0, AVAPIs.avStopLocalRecVideo(AVAPIs.AV_MEDIAFILE_TYPE_MP4));
        String movie = new String(Files.readAllBytes(mov.toPath()), "ISO-8859-1");
        assertTrue(movie.contains("mdat") && movie.contains("moov"));
        // Once the MOV recording has stopped, no local recording is reported as running.
        assertFalse(AVAPIs.avGetLocalRecStatus());
    }

    // ---- the recorders (com.eltavo.avi), fed as the stream's dispatch thread feeds them between
    // CameraClient.startRecording and stopRecording; a client of their own, so the live stream writes
    // nothing into these files

    @Test
    public void aviRecordingWithoutVideoGetsItsHeader() throws Exception {
        File avi = tmp.newFile("sound.avi");
        // Pre-filled with 50,000 zeros. If the recorder did not truncate the file, it would stay
        // longer than what was written, and the size check below would fail.
        Files.write(avi.toPath(), new byte[50000]);    // an older, longer recording of that name
        CameraClient rec = new CameraClient();
        rec.startRecording(avi.getPath(), AVAPIs.AV_MEDIAFILE_TYPE_AVI);
        rec.aviRecorder.writeAudioFrame(new byte[320], 320);
        Thread.sleep(5);
        rec.stopRecording(AVAPIs.AV_MEDIAFILE_TYPE_AVI);
        byte[] d = Files.readAllBytes(avi.toPath());
        assertEquals("RIFF", new String(d, 0, 4, "ISO-8859-1"));
        // The RIFF size field, at offset 4 in little-endian, must equal the file length minus the
        // 8 bytes of tag and field. For example, a 6,000-byte file must hold 5,992.
        assertEquals(d.length - 8, java.nio.ByteBuffer.wrap(d).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(4));
        // A parent directory that does not exist is refused at start, with AV_ER_PATH_NoEXIST.
        assertEquals(AVAPIs.AV_ER_PATH_NoEXIST, rec.startRecording(new File(tmp.getRoot(), "no/such.avi").getPath(), AVAPIs.AV_MEDIAFILE_TYPE_AVI));
    }

    @Test
    public void movRecordingWithoutVideoKeepsItsSound() throws Exception {
        File mov = tmp.newFile("sound.mov");
        Files.write(mov.toPath(), new byte[50000]);    // an older, longer recording of that name
        CameraClient rec = new CameraClient();
        rec.startRecording(mov.getPath(), AVAPIs.AV_MEDIAFILE_TYPE_MP4);
        rec.movRecorder.writeFrame(new byte[320], 320, 32);
        // Moving startTime back 2,400,000 ms makes stop compute a 40-minute duration without
        // waiting.
        rec.startTime -= 40 * 60000;    // a 40-minute recording
        assertEquals(0, rec.stopRecording(AVAPIs.AV_MEDIAFILE_TYPE_MP4));
        String m = new String(Files.readAllBytes(mov.toPath()), "ISO-8859-1");
        int sowt = m.indexOf("sowt");
        int moov = m.indexOf("moov") - 4;
        assertTrue(moov > 0 && sowt > 0);
        // In a sample description, the 4-byte format is followed by 6 reserved bytes and then the
        // 2-byte data reference index. From the start of sowt, that index sits at +10 to +12.
        assertEquals("\0\1", m.substring(sowt + 10, sowt + 12));    // data reference index 1
        // The big-endian size at moov's start, added to its offset, must reach exactly the end of
        // the file. So moov is the last atom, and the old 50,000 bytes are gone.
        assertEquals(m.length(), moov + java.nio.ByteBuffer.wrap(m.getBytes("ISO-8859-1")).getInt(moov));
        // The duration field is 20 bytes past the mvhd type: 4 of version and flags, then creation
        // time, modification time and timescale, 4 bytes each.
        int mvhdDuration = java.nio.ByteBuffer.wrap(m.getBytes("ISO-8859-1")).getInt(m.indexOf("mvhd") + 20);
        assertTrue(mvhdDuration >= 40 * 60000 && mvhdDuration < 40 * 60000 + 5000);
        // On Linux, writes to /dev/full fail with ENOSPC, so the stop that flushes the file
        // reports -1.
        rec.startRecording("/dev/full", AVAPIs.AV_MEDIAFILE_TYPE_MP4);    // storage that is full
        rec.movRecorder.writeFrame(new byte[320], 320, 32);
        Thread.sleep(5);
        assertEquals(-1, rec.stopRecording(AVAPIs.AV_MEDIAFILE_TYPE_MP4));
    }

    @Test
    public void stalledStreamRepeatsItsLastDataFrameAtTheFrameRate() throws Exception {
        nextFrame();
        File mov = new File(tmp.getRoot(), "stall.mov");
        assertEquals(0, AVAPIs.avStartLocalRecVideo(mov.getPath(), AVAPIs.AV_MEDIAFILE_TYPE_MP4));
        Thread.sleep(300);
        cam.stop();    // the video stops; one 1000-byte data frame (flag 0x700A, type 3) follows, then nothing
        // The packet is 1032 bytes: a 20-byte header, 12 bytes of frame info and a 1000-byte
        // payload. The header holds 0x700A, 1028, 1012, 0, 1, 1012, 8, 0 and then 1000 in the
        // info.
        byte[] d = new byte[20 + 12 + 1000];
        ByteBuffer.wrap(d).putShort((short) 0x700A).putShort((short) (d.length - 4)).putInt(d.length - 20).putInt(0)
                .putInt(1).putInt(d.length - 20).putInt(8).putInt(0).putInt(1000);
        try (DatagramSocket udp = new DatagramSocket()) {
            // Sent to the UDP port that startCamera gave the SDK, as if the camera had sent it.
            udp.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), Integer.parseInt(IOCTLAPIs.m_udpport)));
        }
        // Waits at most 150 × 100 ms = 15 s for stallLevel 2.
        for (int i = 0; i < 150 && AVAPIs.m_camera.stallLevel != 2; i++)
            Thread.sleep(100);    // stallLevel 2: the queue has been idle 2.9 s, so copies have been written for 1.4 s
        assertEquals(0, AVAPIs.avStopLocalRecVideo(AVAPIs.AV_MEDIAFILE_TYPE_MP4));
        assertTrue(mov.length() < 500000);    // about 33 copies a second, not a flood
    }

    @Test
    public void snapshotSavesTheLastLiveFrame() throws Exception {
        int n = nextFrame();
        File jpg = new File(tmp.getRoot(), "snap.jpg");
        Files.write(jpg.toPath(), new byte[n + 1000]);    // an older, larger snapshot of that name
        // A capture returning 0 has rewritten the file, which was pre-filled with n + 1000 zero
        // bytes.
        assertEquals(0, AVAPIs.avCaptureLocalPicture(jpg.getPath()));
        // The file must be exactly the first n bytes of the last frame nextFrame read, so the old,
        // longer contents were truncated.
        assertArrayEquals(Arrays.copyOf(frame, n), Files.readAllBytes(jpg.toPath()));
    }

    // ---- helpers: the same polling the service's threads do, with bounded waits

    private int nextFrame() throws InterruptedException {
        // Tries up to 500 times with 10 ms between tries, about 5 s in all. It returns the length
        // of the first read that gets data and fails otherwise.
        for (int i = 0; i < 500; i++) {
            int n = AVAPIs.avRecvFrameData(0, frame, frame.length, frameInfo, 12, new int[2]);
            if (n > 0)
                return n;
            Thread.sleep(10);
        }
        throw new AssertionError("no video frame");
    }

    private Message event(int what) throws InterruptedException {
        // Each wait lasts up to 10 s, and messages of other types are consumed and dropped.
        for (Message m; (m = messages.poll(10, TimeUnit.SECONDS)) != null; )
            if (m.what == what)
                return m;
        throw new AssertionError("no event " + what);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<AVIOCTRLDEFs.SFileInfo> fileList() throws InterruptedException {
        AVAPIs.avGetFileList();
        // The list arrives in the obj of the AV_MSG_FILELIST_READY message.
        return (ArrayList<AVIOCTRLDEFs.SFileInfo>) event(AVAPIs.AV_MSG_FILELIST_READY).obj;
    }

    private AVIOCTRLDEFs.SFileInfo largestFile() throws InterruptedException {
        AVIOCTRLDEFs.SFileInfo best = null;
        // An empty list returns null. When two files have the same length, the earlier one is
        // kept.
        for (AVIOCTRLDEFs.SFileInfo f : fileList())
            if (best == null || f.nFileLength > best.nFileLength)
                best = f;
        return best;
    }

    private byte[] onCamera(AVIOCTRLDEFs.SFileInfo f) throws Exception {
        // The camera keeps each file under a folder named by its sKeyFlag as a character, for
        // example sd/N/NAME for 'N'.
        return Files.readAllBytes(new File(cam.sd, (char) f.sKeyFlag + "/" + f.sFileName).toPath());
    }
}
