// Stand-in for the host platform's start: runs one operation or one task of the project.
package kd.bos.runner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 宿主的启动：读取一个 JSON 文件，把其中的对象放进存储，然后执行一个操作或一个任务，打印结果，等它在
 * 线程池上交出的任务结束后打印存储中各实体的对象。项目的类只按名称创建（操作插件经登记文件，任务按 "task"）。
 * <pre>
 * {
 *   "store": {"实体": [{字段: 值, 分录: [{...}], 基础资料: {"id": ...}}]},
 *   "entity": "实体", "operation": "操作编码", "option": {"变量": "值"},
 *   "ids": [主键...]  或  "objects": [{...}],
 *   或者
 *   "task": "类名", "args": [构造参数，RequestContext 参数自动给出], "params": {execute 的参数}
 * }
 * </pre>
 */
public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostRunner input.json");
            System.exit(2);
        }
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
            Feature.OrderedField);
        JSONObject store = input.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                for (Object row : store.getJSONArray(entity)) {
                    EntityStore.save(toDynamicObject(EntityMetadataCache.getDataEntityType(entity), (JSONObject) row));
                }
            }
        }
        if (input.containsKey("task")) {
            runTask(input);
        } else {
            print(runOperation(input));
        }
        ThreadPools.awaitTasks();
        for (String entity : EntityStore.entityNames()) {
            List<DynamicObject> rows = EntityStore.list(entity);
            System.out.println("store " + entity + " (" + rows.size() + "):");
            rows.forEach(row -> System.out.println("  " + row));
        }
    }

    private static OperationResult runOperation(JSONObject input) {
        String entity = input.getString("entity");
        String operation = input.getString("operation");
        OperateOption option = OperateOption.create();
        JSONObject variables = input.getJSONObject("option");
        if (variables != null) {
            variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
        }
        System.out.println("operation " + operation + " on " + entity + " " + option.getVariables());
        if (input.containsKey("ids")) {
            return OperationServiceHelper.executeOperate(operation, entity, input.getJSONArray("ids").toArray(),
                option);
        }
        JSONArray objects = input.getJSONArray("objects");
        DynamicObject[] dataEntities = new DynamicObject[objects.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = toDynamicObject(EntityMetadataCache.getDataEntityType(entity), objects.getJSONObject(i));
        }
        return OperationServiceHelper.executeOperate(operation, entity, dataEntities, option);
    }

    private static void print(OperationResult result) {
        System.out.println("success: " + result.isSuccess() + " (" + result.getSuccessPkIds().size() + " of "
            + result.getBillCount() + ")");
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        System.out.println("success ids: " + result.getSuccessPkIds());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  " + info);
        }
        if (result.getBillNos() != null) {
            System.out.println("bill numbers: " + result.getBillNos());
        }
    }

    /**
     * 按类名创建任务并在一个线程池线程上执行：Callable 取 call 的返回值，Runnable 调 run，调度任务
     * 调 execute(RequestContext, Map)。构造参数中的 RequestContext 取当前上下文，其余依次取 "args"。
     */
    private static void runTask(JSONObject input) throws Exception {
        Class<?> taskClass = Class.forName(input.getString("task"));
        JSONArray taskArgs = input.getJSONArray("args") == null ? new JSONArray() : input.getJSONArray("args");
        Object task = newTask(taskClass, taskArgs);
        System.out.println("task " + taskClass.getName());
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Object value;
            if (task instanceof Callable) {
                value = pool.submit((Callable<?>) task).get();
            } else if (task instanceof Runnable) {
                value = pool.submit((Runnable) task).get();
            } else {
                Method execute = taskClass.getMethod("execute", RequestContext.class, Map.class);
                JSONObject params = input.getJSONObject("params") == null ? new JSONObject() : input.getJSONObject("params");
                RequestContext ctx = RequestContext.get();
                value = pool.submit(() -> execute.invoke(task, ctx, params)).get();
            }
            if (value instanceof OperationResult) {
                print((OperationResult) value);
            } else {
                System.out.println("task result: " + value);
            }
        } finally {
            pool.shutdown();
        }
    }

    private static Object newTask(Class<?> taskClass, JSONArray taskArgs) throws ReflectiveOperationException {
        for (Constructor<?> constructor : taskClass.getDeclaredConstructors()) {
            Type[] types = constructor.getGenericParameterTypes();
            List<Object> values = new ArrayList<>(types.length);
            int next = 0;
            for (Type type : types) {
                if (type == RequestContext.class) {
                    values.add(RequestContext.get());
                } else if (next < taskArgs.size()) {
                    values.add(JSON.parseObject(JSON.toJSONString(taskArgs.get(next++)), type));
                }
            }
            if (values.size() == types.length && next == taskArgs.size()) {
                constructor.setAccessible(true);
                return constructor.newInstance(values.toArray());
            }
        }
        throw new IllegalArgumentException(taskClass.getName() + " has no constructor for " + taskArgs.size() + " args");
    }

    /**
     * 由 JSON 对象建数据实体：对象数组（空数组亦然）为分录行，对象为引用的实体（见 {@link #reference}），声明的
     * 基础资料字段上的数字或文本为其主键；其他值原样写入。
     */
    private static DynamicObject toDynamicObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> field : json.entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            if (value instanceof JSONArray && (((JSONArray) value).isEmpty()
                || ((JSONArray) value).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                rows.clear();
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else if (value instanceof JSONObject) {
                obj.set(name, reference(type, name, (JSONObject) value));
            } else if (EntityStore.refEntity(type, name) != null && !EntityStore.isEmptyId(value)
                && (value instanceof Number || value instanceof String)) {
                JSONObject id = new JSONObject();
                id.put(DynamicObjectType.PK_NAME, value);
                obj.set(name, reference(type, name, id));
            } else {
                obj.set(name, value);
            }
        }
    }

    /**
     * 引用的实体，如表单加载的那样：存储中有字段声明的实体所指的对象时从它（引用已展开）开始，再写上
     * 给出的字段（给出的分录替换存储的行）。
     */
    private static DynamicObject reference(DynamicObjectType owner, String name, JSONObject json) {
        String refEntity = EntityStore.refEntity(owner, name);
        Object pk = json.get(DynamicObjectType.PK_NAME);
        DynamicObject stored = refEntity == null || EntityStore.isEmptyId(pk) ? null : EntityStore.find(refEntity, pk);
        if (stored == null) {
            return toDynamicObject(refEntity == null ? new DynamicObjectType(name)
                : EntityMetadataCache.getDataEntityType(refEntity), json);
        }
        DynamicObject ref = EntityStore.copy(stored, true);
        fill(ref, json);
        return ref;
    }
}
