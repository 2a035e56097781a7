// Stand-in for Forge's ForgeConfigSpec (see README: stubs/), on night-config: a list of typed
// values with defaults and validators, read from the config attached with setConfig().
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> comments;
    private volatile CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    /** Sets every absent or invalid value of config to its default, and writes the comments. */
    public void correct(CommentedConfig config) {
        // Forge's correct returns how many entries it changed and also drops entries the spec does
        // not define; this one returns nothing and only puts defaults in place.
        for (ConfigValue<?> value : values) {
            if (!value.test(config.get(value.path))) config.set(value.path, value.defaultValue);
        }
        comments.forEach(config::setComment);
    }

    /**
     * Forge's setConfig also corrects an incorrect config and saves it if it is a file; this one
     * only attaches it, and get() falls back to the default on each call instead.
     */
    public void setConfig(CommentedConfig config) { this.config = config; }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String comment;

        /** The comment goes on the next value or section. */
        public Builder comment(String comment) { this.comment = comment; return this; }

        public Builder push(String section) {
            current.addAll(Arrays.asList(section.split("\\.")));
            takeComment(List.copyOf(current));
            return this;
        }

        public Builder pop() { current.remove(current.size() - 1); return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(path), defaultValue, validator, o -> (T) o));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(path), defaultValue,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator),
                    o -> (List<? extends T>) o));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), comments);
            values.forEach(v -> v.spec = spec);
            return spec;
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(current);
            path.addAll(Arrays.asList(key.split("\\.")));
            takeComment(path);
            return path;
        }

        private void takeComment(List<String> path) {
            if (comment != null) comments.put(path, comment);
            comment = null;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final Function<Object, T> convert;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, Function<Object, T> convert) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.convert = convert;
        }

        /** The attached file's value, or the default when it is absent or invalid. */
        @Override
        public T get() {
            CommentedConfig config = spec != null ? spec.config : null;
            Object raw = config != null ? config.get(path) : null;
            return test(raw) ? convert.apply(raw) : defaultValue;
        }

        private boolean test(Object raw) { return raw != null && validator.test(raw); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, o -> o instanceof Boolean, o -> (Boolean) o);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue,
                    o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max,
                    o -> ((Number) o).intValue());
        }
    }
}
