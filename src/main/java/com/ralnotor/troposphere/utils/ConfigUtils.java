/*
 * Copies values from a controller's config into annotated fields of an object by reflection.
 * initConfigValues starts fill, which walks the fields. @ConfigStruct and @Mod fields are
 * descended into with the same controller, and every other field goes through read. read finds the
 * first Config annotation, looks its path up through controller.getAddress and converts the value
 * to the field's type. For a missing value, missing either throws or hands back the annotation's
 * default, and typeOf decides which class to create for a null struct or @Mod field.
 */
package com.ralnotor.troposphere.utils;

import androidx.databinding.ObservableField;

import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigBoolean;
import com.ralnotor.troposphere.interfaces.ConfigColor;
import com.ralnotor.troposphere.interfaces.ConfigFont;
import com.ralnotor.troposphere.interfaces.ConfigInteger;
import com.ralnotor.troposphere.interfaces.ConfigSize;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.interfaces.ConfigStruct;
import com.ralnotor.troposphere.interfaces.Mod;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fills fields annotated with the interfaces.Config* annotations from a controller's config block.
 * A missing value is an error unless the field (or an enclosing struct) is optional; then the
 * field gets its defaultValue, or keeps its value when the annotation has none. An ObservableField
 * field is set through its set method.
 */
public class ConfigUtils {
    /** Marks a value that leaves the field as it is. */
    private static final Object KEEP = new Object();

    /**
     * Fills target's annotated fields among fields. @Mod and @ConfigStruct fields are created when
     * null (a @Mod field from the controller's type argument) and filled with the same paths.
     */
    public static void initConfigValues(Object target, Controller<?> controller, Field[] fields)
            throws ReflectiveOperationException {
        // Top-level fields start as required; only an optional struct further down relaxes that
        // for the fields beneath it.
        fill(target, controller, fields, false);
    }

    @SuppressWarnings("unchecked")
    private static void fill(Object target, Controller<?> controller, Field[] fields, boolean optional)
            throws ReflectiveOperationException {
        for (Field f : fields) {
            // setAccessible lets private fields be read and written, and it is applied to every
            // field, annotated or not.
            f.setAccessible(true);
            ConfigStruct struct = f.getAnnotation(ConfigStruct.class);
            if (struct != null || f.isAnnotationPresent(Mod.class)) {
                Object value = f.get(target);
                if (value == null) {
                    // The resolved class needs a no-argument constructor; a field that already
                    // holds an object is filled in place instead of replaced.
                    value = typeOf(target, f).getDeclaredConstructor().newInstance();
                    f.set(target, value);
                }
                // Only the nested object's own declared fields are filled, not inherited ones.
                // Optional passes down, so everything beneath an optional struct is optional too,
                // while a @Mod field adds no optionality of its own.
                fill(value, controller, value.getClass().getDeclaredFields(),
                        optional || struct != null && struct.isOptional());
            } else {
                Object value = read(f, controller, optional);
                // KEEP, unlike null, means skip the assignment, so unannotated fields and missing
                // fonts or arrays keep whatever they already hold.
                if (value == KEEP) {
                    continue;
                }
                // The existing ObservableField instance is updated rather than replaced, so
                // observers bound to it see the change; the field must already hold one. This cast
                // is what @SuppressWarnings covers.
                if (f.getType() == ObservableField.class) {
                    ((ObservableField<Object>) f.get(target)).set(value);
                } else {
                    f.set(target, value);
                }
            }
        }
    }

    /** The field's converted config value, KEEP when the field is not annotated or keeps its value. */
    private static Object read(Field f, Controller<?> controller, boolean optional) throws ReflectiveOperationException {
        // Annotations are checked in this order, and the first one found decides the conversion.
        ConfigString string = f.getAnnotation(ConfigString.class);
        if (string != null) {
            Object v = Config.opt(controller.getAddress(string.path()));
            // nullIfMissing wins over isOptional and defaultValue, so a missing string becomes
            // null even on a required field. Any present value, number or boolean too, is turned
            // into its text.
            return v != null ? v.toString() : string.nullIfMissing() ? null
                    : missing(controller, string.path(), optional || string.isOptional(), string.defaultValue());
        }
        ConfigBoolean bool = f.getAnnotation(ConfigBoolean.class);
        if (bool != null) {
            Object v = Config.opt(controller.getAddress(bool.path()));
            return v != null ? v : missing(controller, bool.path(), optional || bool.isOptional(), bool.defaultValue());
        }
        ConfigInteger integer = f.getAnnotation(ConfigInteger.class);
        if (integer != null) {
            Object v = Config.opt(controller.getAddress(integer.path()));
            // The multiplier applies to the config value and the default alike: 5 with multiplier
            // 1000 gives 5000. A fractional config number is truncated by longValue before
            // multiplying.
            long n = (v != null ? ((Number) v).longValue()
                    : (Integer) missing(controller, integer.path(), optional || integer.isOptional(), integer.defaultValue()))
                    * integer.multiplier();
            // An int field gets the product narrowed to int; long and Long fields keep all 64
            // bits.
            return f.getType() == long.class || f.getType() == Long.class ? (Object) n : (Object) (int) n;
        }
        ConfigColor color = f.getAnnotation(ConfigColor.class);
        if (color != null) {
            Object v = Config.opt(controller.getAddress(color.path()));
            // The default is a string converted exactly like a configured one, through
            // string2color.
            return Utils.string2color(v != null ? (String) v
                    : (String) missing(controller, color.path(), optional || color.isOptional(), color.defaultValue()));
        }
        ConfigSize size = f.getAnnotation(ConfigSize.class);
        if (size != null) {
            Object v = Config.opt(controller.getAddress(size.path()));
            return Utils.dpxString2px(v != null ? (String) v
                    : (String) missing(controller, size.path(), optional || size.isOptional(), size.defaultValue()));
        }
        ConfigFont font = f.getAnnotation(ConfigFont.class);
        if (font != null) {
            Object v = Config.opt(controller.getAddress(font.path()));
            // Fonts have no default, so a missing optional font leaves the field as it is. A
            // present one is built with stateless false.
            return v != null ? new Font((JSONObject) v, false) : missing(controller, font.path(), optional || font.isOptional(), KEEP);
        }
        ConfigArray array = f.getAnnotation(ConfigArray.class);
        if (array != null) {
            JSONArray v = (JSONArray) Config.opt(controller.getAddress(array.path()));
            if (v == null) {
                return missing(controller, array.path(), optional || array.isOptional(), KEEP);
            }
            // A JSONArray field takes the array as it is. Any other field gets a list of classType
            // objects, each made through a constructor taking one JSONObject, in array order.
            if (f.getType() == JSONArray.class) {
                return v;
            }
            List<Object> list = new ArrayList<>();
            for (JSONObject item : v.toJSONList()) {
                list.add(array.classType().getConstructor(JSONObject.class).newInstance(item));
            }
            return list;
        }
        return KEEP;
    }

    /**
     * Throws for a required value, naming the full config address; otherwise returns defaultValue,
     * which may be KEEP.
     */
    private static Object missing(Controller<?> controller, String path, boolean optional, Object defaultValue) {
        if (!optional) {
            throw new IllegalStateException(String.format("config.%s is required", controller.getAddress(path)));
        }
        return defaultValue;
    }

    /** The field's class; for a type variable (ModController's E), the target's type argument. */
    private static Class<?> typeOf(Object target, Field f) {
        // A field whose declared type is concrete is created as that class.
        if (!(f.getGenericType() instanceof TypeVariable)) {
            return f.getType();
        }
        Class<?> c = target.getClass();
        // Climbs from the target's class to the subclass that directly extends the class declaring
        // the field, because only that subclass's generic superclass names the type arguments.
        // Example: target Sub extends Mid, Mid extends Base<Item>, and the field of type E is
        // declared in Base. The loop stops at Mid, E's index in Base's parameters is 0, and Item
        // is returned.
        while (c.getSuperclass() != f.getDeclaringClass()) {
            c = c.getSuperclass();
        }
        int index = Arrays.asList(f.getDeclaringClass().getTypeParameters()).indexOf(f.getGenericType());
        return (Class<?>) ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[index];
    }
}
