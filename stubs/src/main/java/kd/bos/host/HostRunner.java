package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's runtime: loads the SQL files named as arguments, then reads
 * commands from standard input and prints each result as JSON:
 * "invoke SERVICE METHOD [args]", "publish QUEUE payload", "dtx CLASS {param}", "sql STATEMENT".
 */
public class HostRunner {

    public static void main(String[] args) throws Exception {
        for (String file : args) {
            DB.runScript(DB.connection(), new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                System.out.println(run(line.trim()));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    private static String run(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : null;
        switch (words[0]) {
            case "invoke": {
                String[] call = line.split("\\s+", 4);
                Method m = DispatchServiceHelper.findMethod(DispatchServiceHelper.getService("fi", "cal", call[1]), call[2],
                        call.length > 3 ? JSON.parseArray(call[3]).size() : 0);
                Object[] values = convert(call.length > 3 ? JSON.parseArray(call[3]) : new JSONArray(), m.getGenericParameterTypes());
                Object result = DispatchServiceHelper.invokeBizService("fi", "cal", call[1], call[2], values);
                StringBuilder out = new StringBuilder(result instanceof String ? (String) result : json(result));
                for (Object id : result instanceof Collection ? (Collection<?>) result : Collections.singleton(result)) {
                    CachedDataSet cached = id instanceof String ? Algo.getCacheDataSet((String) id) : null;
                    out.append(cached == null ? "" : "\n" + json(rows(cached)));
                }
                return out.toString();
            }
            case "publish": {
                int before = MQFactory.SIGNED.size();
                MQFactory.get().createSimplePublisher("fi", words[1]).publish(rest == null ? null : plain(JSON.parse(rest)));
                return json(MQFactory.SIGNED.subList(before, MQFactory.SIGNED.size()).stream().map(s -> s.split(":")[0]).toArray());
            }
            case "dtx": {
                CommonParam param = new CommonParam();
                JSONObject given = rest == null ? new JSONObject() : JSON.parseObject(rest);
                given.forEach((k, v) -> param.put(k.matches("\\d+") ? (Object) Long.valueOf(k) : k,
                        v instanceof JSONArray ? new HashSet<>(((JSONArray) v).toJavaList(Long.class)) : v));
                EventualConsistencyService service = (EventualConsistencyService) Class.forName(words[1]).getDeclaredConstructor().newInstance();
                return json(service.execute(param, null));
            }
            case "sql": {
                if (!words[1].equalsIgnoreCase("select")) {
                    return json(DB.update(line.substring(4)));
                }
                List<Object> rows = new ArrayList<>();
                QueryServiceHelper.select(line.substring(4), new ArrayList<>(), rs -> rows.add(QueryServiceHelper.row(rs).getValues()));
                return json(rows);
            }
            default:
                return "unknown command " + words[0];
        }
    }

    /** Each JSON argument as the method's parameter type; {"entity":..., "ids":[...]} loads a DynamicObject[]. */
    private static Object[] convert(JSONArray given, Type[] types) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object v = given.get(i);
            if (types[i] == DynamicObject[].class && v instanceof JSONObject) {
                JSONObject bills = (JSONObject) v;
                values[i] = BusinessDataServiceHelper.load(bills.getString("entity"), "id", new QFilter("id", "in", bills.getJSONArray("ids")).toArray());
            } else if (types[i] == Map.class) {
                values[i] = plain(v);
            } else if (types[i] != QFilter.class) {
                values[i] = v == null ? null : JSON.parseObject(JSON.toJSONString(v), types[i]);
            }
        }
        return values;
    }

    /** A JSON value for an untyped map parameter: arrays become sets, as other modules pass them. */
    private static Object plain(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            ((JSONObject) v).forEach((k, x) -> map.put(k, plain(x)));
            return map;
        }
        return v instanceof JSONArray ? ((JSONArray) v).stream().map(HostRunner::plain).collect(Collectors.toSet()) : v;
    }

    private static List<Map<String, Object>> rows(CachedDataSet cached) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : cached) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String name : cached.getRowMeta().getFieldNames()) {
                map.put(name, row.get(name));
            }
            rows.add(map);
        }
        return rows;
    }

    private static String json(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
    }
}
