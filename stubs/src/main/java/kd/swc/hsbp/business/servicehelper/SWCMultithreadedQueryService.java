// Replacement of the shared payroll base library's multi-threaded query service.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分批并行加载大量对象：按排序分页，每页一个任务，结果按页的顺序拼接。
 */
public class SWCMultithreadedQueryService {

    private static final int THREADS = 4;

    private static final SWCMultithreadedQueryService INSTANCE = new SWCMultithreadedQueryService();

    private SWCMultithreadedQueryService() {
    }

    public static SWCMultithreadedQueryService getInstance() {
        return INSTANCE;
    }

    /**
     * 满足条件的全部对象（加载的对象），每批 batchSize 个。
     *
     * @throws InterruptedException 等待某一批时被中断
     */
    public DynamicObject[] getData(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int batchSize) throws InterruptedException {
        int total = QueryServiceHelper.query(entityName, "id", filters).size();
        int pageSize = batchSize > 0 ? batchSize : Math.max(total, 1);
        int pages = (total + pageSize - 1) / pageSize;
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(THREADS, pages)));
        try {
            List<Future<DynamicObject[]>> futures = new ArrayList<>(pages);
            for (int page = 0; page < pages; page++) {
                final int pageIndex = page;
                futures.add(executor.submit(() -> BusinessDataServiceHelper.load(entityName, selectFields, filters,
                    orderBy, pageIndex, pageSize)));
            }
            List<DynamicObject> result = new ArrayList<>(total);
            for (Future<DynamicObject[]> future : futures) {
                result.addAll(Arrays.asList(future.get()));
            }
            return result.toArray(new DynamicObject[0]);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } finally {
            executor.shutdownNow();
        }
    }
}
