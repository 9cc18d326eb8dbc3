package kd.bos.dlock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DLockTest {

    @Test
    void onlyTheHolderOfAKeyUnlocksItAndAWaiterGetsItThen() throws Exception {
        DLock first = DLock.create("DLockTest_key");
        DLock second = DLock.create("DLockTest_key");
        assertTrue(first.tryLock());
        assertFalse(second.tryLock());
        assertFalse(second.tryLock(50));
        assertTrue(DLock.create("DLockTest_other").tryLock());

        second.unlock();
        assertNotNull(DLock.getLockInfo("DLockTest_key"));

        CompletableFuture<Boolean> waiter = CompletableFuture.supplyAsync(() -> second.tryLock(5000));
        first.unlock();
        assertTrue(waiter.get(5, TimeUnit.SECONDS));

        DLock.forceUnlock("DLockTest_key");
        assertNull(DLock.getLockInfo("DLockTest_key"));
        assertTrue(first.tryLock());
        first.unlock();
    }
}
