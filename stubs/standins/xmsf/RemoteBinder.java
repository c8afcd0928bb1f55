// Stand-in for the binder of an object that lives in the device's xmsf process (what a client
// holds as a BinderProxy): calls are marshalled through Parcels, queryLocalInterface finds nothing,
// and once the object "dies" calls fail with DeadObjectException and death recipients are told.
package standins.xmsf;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class RemoteBinder implements IBinder {

    private final Binder target;
    private final Executor binderThread;
    private final List<DeathRecipient> recipients = new CopyOnWriteArrayList<>();
    private volatile boolean alive = true;

    RemoteBinder(Binder target, Executor binderThread) {
        this.target = target;
        this.binderThread = binderThread;
    }

    /** The object's process ends: later calls fail and each linked recipient hears of it once. */
    void kill() {
        if (!alive) return;
        alive = false;
        for (DeathRecipient recipient : recipients) {
            binderThread.execute(recipient::binderDied);
        }
        recipients.clear();
    }

    Binder target() {
        return target;
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        checkAlive();
        return target.getInterfaceDescriptor();
    }

    @Override
    public boolean pingBinder() {
        return alive;
    }

    @Override
    public boolean isBinderAlive() {
        return alive;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {
        checkAlive();
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
        checkAlive();
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                             ShellCallback shellCallback, ResultReceiver resultReceiver) throws RemoteException {
        checkAlive();
    }

    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        checkAlive();
        return target.transact(code, data, reply, flags);
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        checkAlive();
        recipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return recipients.remove(recipient);
    }

    private void checkAlive() throws RemoteException {
        if (!alive) throw new DeadObjectException();
    }
}
