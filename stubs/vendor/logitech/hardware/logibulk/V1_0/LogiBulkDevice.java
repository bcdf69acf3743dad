// Stand-in for the USB gadget bulk functions behind the vendor logibulk@1.0 HAL: one in-process
// device that gives each bulk interface a pair of endpoint files, made as named pipes (mkfifo) in
// a temporary folder, so the code reads and writes them as it would the FunctionFS endpoints:
// reads block until the host sends. The stand-in keeps the host's end of both pipes open; a test
// plays the host PC with hostSend and hostReceive.
package vendor.logitech.hardware.logibulk.V1_0;

import android.os.IHwBinder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class LogiBulkDevice implements ILogiBulk {

    private static final LogiBulkDevice INSTANCE = new LogiBulkDevice();

    /** The two pipes of one bulk interface, each held open read-write by the host side. */
    private static final class Endpoints {
        final File mHostToDevice;
        final File mDeviceToHost;
        final RandomAccessFile mHostOut;
        final RandomAccessFile mHostIn;

        Endpoints(File hostToDevice, File deviceToHost) throws IOException {
            mHostToDevice = hostToDevice;
            mDeviceToHost = deviceToHost;
            mHostOut = new RandomAccessFile(hostToDevice, "rw");
            mHostIn = new RandomAccessFile(deviceToHost, "rw");
        }
    }

    /** An opened endpoint file. */
    private static final class LogiFile implements ILogiFile {
    }

    private final Map<String, Endpoints> mEndpoints = new HashMap<>();
    private File mFolder;

    private LogiBulkDevice() {
    }

    public static LogiBulkDevice get() {
        return INSTANCE;
    }

    /** The in-process device never dies, so the link is taken and never fires. */
    @Override
    public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        return true;
    }

    @Override
    public String getReadEndPointPath(String bulkInterface) {
        Endpoints endpoints = endpoints(bulkInterface);
        return endpoints != null ? endpoints.mHostToDevice.getPath() : "";
    }

    @Override
    public String getWriteEndPointPath(String bulkInterface) {
        Endpoints endpoints = endpoints(bulkInterface);
        return endpoints != null ? endpoints.mDeviceToHost.getPath() : "";
    }

    @Override
    public synchronized ILogiFile open(String endPointPath) {
        for (Endpoints endpoints : mEndpoints.values()) {
            if (endpoints.mHostToDevice.getPath().equals(endPointPath)
                    || endpoints.mDeviceToHost.getPath().equals(endPointPath)) {
                return new LogiFile();
            }
        }
        return null;
    }

    // ---- host side, for tests ----

    /** The host PC sends these bytes to the bulk interface. */
    public void hostSend(String bulkInterface, byte[] data) throws IOException {
        Endpoints endpoints = endpoints(bulkInterface);
        if (endpoints == null) {
            throw new IOException("No bulk interface " + bulkInterface);
        }
        endpoints.mHostOut.write(data);
    }

    /** The host PC reads what the device wrote; blocks until there is something. */
    public int hostReceive(String bulkInterface, byte[] buffer) throws IOException {
        Endpoints endpoints = endpoints(bulkInterface);
        if (endpoints == null) {
            throw new IOException("No bulk interface " + bulkInterface);
        }
        return endpoints.mHostIn.read(buffer);
    }

    // ---- internals ----

    /** The endpoints of the interface, made on first use; null if the pipes cannot be made. */
    private synchronized Endpoints endpoints(String bulkInterface) {
        if (bulkInterface == null || bulkInterface.isEmpty() || bulkInterface.contains("/")) {
            return null;
        }
        Endpoints endpoints = mEndpoints.get(bulkInterface);
        if (endpoints != null) {
            return endpoints;
        }
        try {
            if (mFolder == null) {
                mFolder = Files.createTempDirectory("logibulk").toFile();
                mFolder.deleteOnExit();
            }
            File hostToDevice = fifo(new File(mFolder, bulkInterface + "_out"));
            File deviceToHost = fifo(new File(mFolder, bulkInterface + "_in"));
            endpoints = new Endpoints(hostToDevice, deviceToHost);
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        mEndpoints.put(bulkInterface, endpoints);
        return endpoints;
    }

    private static File fifo(File file) throws IOException, InterruptedException {
        Process mkfifo = new ProcessBuilder("mkfifo", file.getPath()).start();
        if (mkfifo.waitFor() != 0) {
            throw new IOException("mkfifo failed for " + file);
        }
        file.deleteOnExit();
        return file;
    }
}
