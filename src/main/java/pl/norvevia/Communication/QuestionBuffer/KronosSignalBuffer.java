/*
 * Keeps pending signals in insertion order behind one lock, so several threads can share the
 * queue, and mirrors additions and removals in the database. RecreateFromDB reloads the stored
 * signals without writing them back.
 */
package pl.norvevia.Communication.QuestionBuffer;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import pl.norvevia.Common.Global;
import pl.norvevia.koios.koiosInspectionsPl.db.DBKronosSignal;

public class KronosSignalBuffer {

    /**
     * Reentrant, so RecreateFromDB can hold it while calling Add, which locks again.
     */
    private final ReentrantLock locker = new ReentrantLock();
    private final ArrayList<KronosSignal> kronosSignalList;

    public KronosSignalBuffer() {
        this.kronosSignalList = new ArrayList<>();
    }

    /**
     * Pass toDB false when the signal already comes from the database; otherwise it would be
     * inserted a second time.
     */
    public void Add(KronosSignal kronosSignal, boolean toDB) {
        locker.lock();
        try {
            kronosSignalList.add(kronosSignal);
            if (toDB) {
                Global.dataSource.KronosSignalInsert(kronosSignal);
            }
        } finally {
            locker.unlock();
        }
    }

    /**
     * True whenever the list is non-empty, even if every signal is still waiting for its next send
     * time.
     */
    public boolean IsAnySignalToSend() {
        boolean result = false;
        locker.lock();
        try {
            result = !kronosSignalList.isEmpty();
        }
        finally
        {
            locker.unlock();
        }
        return result;
    }

    /**
     * Returns the first due signal in insertion order and counts an attempt on it, but leaves it
     * in the list; only Remove drops it. Returns null when nothing is due.
     */
    public KronosSignal GetNext() {
        KronosSignal result = null;
        locker.lock();
        try {
            for (KronosSignal ks: kronosSignalList) {
                if (ks.isToSend()) {
                    result = ks;
                    result.send();

                    break;
                }
            }
        } finally {
            locker.unlock();
        }
        return result;
    }

    public void Remove(UUID id) {
        locker.lock();
        try {
            for (KronosSignal ks : kronosSignalList) {
                if (ks.getId().equals(id)) {
                    // Breaking right after the removal keeps the for-each iterator from advancing
                    // over the changed list, which would throw ConcurrentModificationException.
                    kronosSignalList.remove(ks);
                    Global.dataSource.KronosSignalDelete(ks.getId().toString());
                    break;
                }
            }
        } finally {
            locker.unlock();
        }
    }

    public void UpdateNextSendTime(UUID id) {
        locker.lock();
        try {
            for (KronosSignal ks : kronosSignalList) {
                if (ks.getId().equals(id)) {
                    ks.updateNextSendTime();
                    break;
                }
            }
        } finally {
            locker.unlock();
        }
    }

    /**
     * Makes every queued signal due immediately with a fresh attempt count.
     */
    public void ReturnConnection() {
        locker.lock();
        try {
            for (KronosSignal ks: kronosSignalList) {
                ks.sendNow();
            }
        }
        finally
        {
            locker.unlock();
        }
    }

    public void Delay(UUID id) {
        locker.lock();
        try {
            for (KronosSignal ks : kronosSignalList) {
                if (ks.getId().equals(id)) {
                    ks.delay();
                    break;
                }
            }
        } finally {
            locker.unlock();
        }
    }

    /**
     * Empties only the in-memory list and deletes no stored rows, so a later RecreateFromDB brings
     * them back.
     */
    public void Clear() {
        locker.lock();
        try {
            kronosSignalList.clear();
        }
        finally {
            locker.unlock();
        }
    }

    public void RecreateFromDB() {
        if (Global.dataSource != null) {
            ArrayList<DBKronosSignal> dbKronosSignals = Global.dataSource.KronosSignalsGetAll();
            locker.lock();
            try {
                for (DBKronosSignal ks : dbKronosSignals) {
                    this.Add(new KronosSignal(ks), false);
                }
            } finally {
                locker.unlock();
            }
        }
    }
}
