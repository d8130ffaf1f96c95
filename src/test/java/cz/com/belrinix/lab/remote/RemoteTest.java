/*
 * Exercises Remote against a LabServer whose files live in a JUnit temporary folder. Remote is a
 * singleton, so setUp hands it the application context before each test. Recorder logs which
 * callbacks ran and in what order, the file numbers seen in onProgress, and the result or
 * exception; await pumps the main looper until onFinish releases the latch. The tests cover a
 * photo upload read back from the server, an HTTP error, an upload cancelled from onProgress, and
 * the RequestStatus code mapping.
 */
package cz.com.belrinix.lab.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import cz.com.belrinix.lab.remote.object.Photo;
import cz.com.belrinix.lab.remote.object.Request;
import cz.com.belrinix.lab.remote.object.UserAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import labserver.LabServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class RemoteTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private LabServer mServer;
    private Context mContext;

    /** Records the callbacks in order; onProgress answers mGoOn. */
    private static class Recorder<T> extends OnResultListener<T> {
        final List<String> mCalls = new ArrayList<>();
        final List<Integer> mFileNumbers = new ArrayList<>();
        final CountDownLatch mDone = new CountDownLatch(1);
        boolean mGoOn = true;
        T mResult;
        Exception mException;

        Recorder(Context context) {
            super(context);
        }

        @Override
        public void onResult(T result) {
            mCalls.add("result");
            mResult = result;
        }

        @Override
        public void onException(Exception e) {
            mCalls.add("exception");
            mException = e;
        }

        @Override
        public boolean onProgress(int progress, int max, Object info) {
            // The cast assumes every progress report carries a Remote.UploadInfo.
            int number = ((Remote.UploadInfo) info).mCurrentFileNumber;
            // A number is kept only when it differs from the last one kept, so reports for files
            // 0,0,1,1,2 leave [0, 1, 2]; the != compares the unboxed value.
            if (mFileNumbers.isEmpty() || mFileNumbers.get(mFileNumbers.size() - 1) != number) {
                mFileNumbers.add(number);
            }
            // Returning false asks Remote to stop, and the cancel test expects that to end in
            // onCancelled.
            return mGoOn;
        }

        @Override
        public void onCancelled() {
            mCalls.add("cancelled");
        }

        @Override
        public void onFinish(T result, Exception e) {
            mCalls.add("finish");
            // Only onFinish counts down, so await returns after the last callback, when mCalls
            // holds the full sequence.
            mDone.countDown();
        }

        Recorder<T> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (mDone.getCount() > 0) {
                // Fails the test after 20 seconds instead of hanging.
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Idles the main looper on each pass so callbacks posted there can run.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new LabServer(0, mFolder.newFolder());
        mServer.start();
        System.setProperty("belrinix.server", mServer.getUrl());
        mContext = RuntimeEnvironment.getApplication();
        // The singleton keeps its context between tests, so it is set again each time.
        Remote.getInstance().setContext(mContext);
    }

    @After
    public void tearDown() {
        System.clearProperty("belrinix.server");
        mServer.stop();
    }

    private Request makeRequest(int photos) throws Exception {
        Request request = new Request(mContext);
        request.putParameter("username", "Олена");
        request.putParameter("descriptions", "плями на листі");
        request.putParameter("culturesId", 3);
        for (int i = 1; i <= photos; i++) {
            // Photo i holds 20000 + i*1000 copies of the byte i; for example, photo 3 is 23000
            // bytes of 3. No two photos share a length or content.
            byte[] data = new byte[20000 + i * 1000];
            Arrays.fill(data, (byte) i);
            File file = mFolder.newFile("p" + i + ".jpg");
            Files.write(file.toPath(), data);
            request.getPhotos().put("photo" + i, file);
        }
        return request;
    }

    @Test
    public void addRequestKeepsPhotosAndTheirIdsInOrder() throws Exception {
        Request request = makeRequest(3);
        Recorder<JSONObject> added = new Recorder<>(mContext);
        Remote.getInstance().addRequest(request, added);
        assertEquals(Arrays.asList("result", "finish"), added.await().mCalls);
        // Files are numbered from 0 in the order they were put.
        assertEquals(Arrays.asList(0, 1, 2), added.mFileNumbers);
        JSONArray ids = added.mResult.getJSONArray("addedpicts");
        assertEquals(3, ids.length());

        Recorder<UserAccount> account = new Recorder<>(mContext);
        Remote.getInstance().getData(UserAccount.getDeviceId(mContext), account);
        Request order = account.await().mResult.getRequests().get(0);
        // The order the server lists for this device is the one just added, matched by the orderId
        // of the reply.
        assertEquals(added.mResult.getInt("orderId"), order.mRemoteId);
        assertEquals(RequestStatus.NEW, RequestStatus.valueOf(order.getStatusId()));
        for (int i = 0; i < 3; i++) {
            String path = null;
            // Finds the stored photo whose id is the i-th id returned by addRequest, pairing
            // upload order with server ids.
            for (Photo photo : order.mRemotePhotos) {
                if (photo.mId == ids.getInt(i)) path = photo.mUri;
            }
            File sent = request.getPhotos().get("photo" + (i + 1));
            try (InputStream in = new URL(mServer.getUrl() + path).openStream()) {
                // One byte larger than the sent file, so a longer stored file would show as a
                // length mismatch.
                byte[] stored = new byte[(int) sent.length() + 1];
                int length = 0;
                // Reads until end of stream or a full buffer; once the buffer is full, a read of
                // length 0 returns 0 and ends the loop.
                for (int read; (read = in.read(stored, length, stored.length - length)) > 0; ) length += read;
                assertArrayEquals(Files.readAllBytes(sent.toPath()), Arrays.copyOf(stored, length));
            }
        }
    }

    @Test
    public void httpErrorEndsInExceptionThenFinish() throws Exception {
        Recorder<Void> cancel = new Recorder<>(mContext);
        // 404 is passed as the order id. The call is expected to end in exception then finish,
        // with 404 in the message, which is also the assertion's failure text.
        Remote.getInstance().cancelRequest(404, cancel);
        assertEquals(Arrays.asList("exception", "finish"), cancel.await().mCalls);
        assertTrue(cancel.mException.getMessage(), cancel.mException.getMessage().contains("404"));
    }

    @Test
    public void uploadCancelledFromProgressEndsInCancelled() throws Exception {
        Recorder<JSONObject> added = new Recorder<>(mContext);
        // The first progress report already returns false, so only file 0 is ever reported.
        added.mGoOn = false;
        Remote.getInstance().addRequest(makeRequest(2), added);
        assertEquals(Arrays.asList("cancelled", "finish"), added.await().mCalls);
        assertEquals(Arrays.asList(0), added.mFileNumbers);

        Recorder<UserAccount> account = new Recorder<>(mContext);
        Remote.getInstance().getData(UserAccount.getDeviceId(mContext), account);
        // The cancelled upload must leave no order on the server for this device.
        assertTrue(account.await().mResult.getRequests().isEmpty());
    }

    @Test
    public void requestStatusCodesRoundTrip() {
        for (RequestStatus status : RequestStatus.values()) {
            // Each status maps to its position and back.
            assertEquals(status, RequestStatus.valueOf(status.position()));
        }
        // Positions 0 and one past the count hold no status.
        assertNull(RequestStatus.valueOf(0));
        assertNull(RequestStatus.valueOf(RequestStatus.values().length + 1));
    }
}
