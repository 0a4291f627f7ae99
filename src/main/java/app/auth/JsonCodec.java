/*
 * Serializes a Payload into a form with a deterministic JSON shape. The value is first encoded
 * into a JSON element tree, canonicalize then sorts every object's keys recursively and checks
 * numbers, and the tree is encoded again. The constructor's kind picks the settings object passed
 * to a.a_2.E: 1 uses RetryPolicy(10) and any other value uses Callback(11). Any Throwable raised
 * inside serialize is caught and returned through t2.a_2.b instead of propagating.
 */
package app.auth;

import app.common.Callback;
import app.config.RetryPolicy;
import app.model.Payload;

import I2.i_2;

import P2.p_2;
import P2.r_2;

import app.serial.types.G_2;

import j3.D_2;
import j3.n_2;
import j3.o_2;
import j3.s_2;
import j3.w_2;
import j3.z_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import u2.u_2;

public final class JsonCodec {
    public final s_2 json;

    public JsonCodec(int kind) {
        switch (kind) {
            default:
                this.json = a.a_2.E(new Callback(11));
                break;
            case 1:
                this.json = a.a_2.E(new RetryPolicy(10));
                break;
        }
    }

    // Rebuilds the element with object keys sorted and rejects non-finite numbers.
    public static n_2 canonicalize(n_2 element) {
        if (element instanceof z_2) {
            Map map = u_2.I0((Map) element);
            Collection collection = map.keySet();
            i_2.e(collection, "<this>");
            List list;
            // Zero or one key needs no sorting. Larger key sets are copied to an array and sorted
            // in natural String order, so {"b":1,"a":2} is rebuilt as {"a":2,"b":1}.
            if (collection.size() <= 1) {
                list = u2.h_2.t0(collection);
            } else {
                Object[] keys;
                Object[] keyArray = keys = collection.toArray(new Comparable[0]);
                Comparable[] comparables = (Comparable[]) keys;
                i_2.e(comparables, "<this>");
                if (comparables.length > 1) {
                    Arrays.sort(comparables);
                }
                list = u2.g_2.w0(keyArray);
            }
            // LinkedHashMap keeps the sorted insertion order, so equal inputs always produce
            // identically ordered output. Each value is canonicalized recursively before
            // insertion.
            Map sortedMap = new LinkedHashMap(list.size());
            for (String t : (List<String>) list) {
                Object v = map.get(t);
                i_2.b(v);
                sortedMap.put(t, JsonCodec.canonicalize((n_2) v));
            }
            return new z_2(sortedMap);
        }
        if (element instanceof j3.f_2) {
            Iterable iterable = (Iterable) element;
            ArrayList list = new ArrayList(u2.j_2.d0(iterable, 10));
            for (n_2 n : (Iterable<n_2>) iterable) {
                list.add(JsonCodec.canonicalize(n));
            }
            return new j3.f_2(list);
        }
        if (!(element instanceof D_2)) {
            throw new A0.c_2();
        }
        D_2 d = (D_2) element;
        // Only primitives for which d.d() is false and which are not w_2.INSTANCE are checked. If
        // the content parses as a double whose magnitude is not at most Double.MAX_VALUE (NaN or
        // ±Infinity), the element is rejected. Content that does not parse as a double passes
        // through unchanged.
        if (!d.d() && element != w_2.INSTANCE) {
            G_2 literalDescriptor = o_2.a;
            Double doubleValue = p_2.z0(d.c());
            if (doubleValue != null) {
                double magnitude = Math.abs(doubleValue.doubleValue());
                if (!(magnitude <= Double.MAX_VALUE)) {
                    throw new IllegalArgumentException("Non-finite numbers (NaN/Infinity) disallowed: " + doubleValue + " in " + element);
                }
            }
        }
        return element;
    }

    public final Serializable serialize(e3.a_2 serializer, Payload value) {
        i_2.e(serializer, "serializer");
        j3.d json = this.json;
        try {
            n_2 data = JsonCodec.canonicalize(json.b(serializer, value));
            return r_2.E0(json.c(n_2.Companion.serializer(), data));
        } catch (Throwable t) {
            return t2.a_2.b(t);
        }
    }
}
