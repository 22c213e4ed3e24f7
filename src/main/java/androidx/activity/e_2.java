package androidx.activity;

import android.view.Window;
import android.view.inspector.InspectionCompanion;
import android.view.inspector.PropertyMapper;

import java.util.function.IntFunction;

/**
 * Static wrappers over PropertyMapper. Each registers a property name under the given attribute id
 * and returns the id the mapper assigns, which later reads of that property use.
 */
public abstract class e_2 {
    public static int A(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapInt("autoSizeStepGranularity", i);
    }

    public static int B(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("buttonTint", i);
    }

    public static int C(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("buttonTintMode", i);
    }

    public static int D(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("checkMarkTint", i);
    }

    public static int b(PropertyMapper propertyMapper) {
        // Uses the fixed platform attribute rather than a caller-supplied id, unlike the other
        // methods here.
        return propertyMapper.mapBoolean("baselineAligned", android.R.attr.baselineAligned);
    }

    public static int c(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("backgroundTint", i);
    }

    /**
     * The function turns a stored int value into its enum name for inspection.
     */
    public static int d(PropertyMapper propertyMapper, int i, IntFunction<String> intFunction) {
        return propertyMapper.mapIntEnum("autoSizeTextType", i, intFunction);
    }

    /**
     * Only creates the exception; the caller decides whether to throw it.
     */
    public static InspectionCompanion.UninitializedPropertyMapException f() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    /**
     * Window.setStatusBarContrastEnforced exists only from API 29, so callers must check the level
     * first.
     */
    public static void g(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static int o(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("backgroundTintMode", i);
    }

    public static int q(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("checkMarkTintMode", i);
    }

    public static int r(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("tint", i);
    }

    public static int s(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("tintMode", i);
    }

    public static int u(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("drawableTint", i);
    }

    public static int x(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapObject("drawableTintMode", i);
    }

    public static int y(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapInt("autoSizeMaxTextSize", i);
    }

    public static int z(PropertyMapper propertyMapper, int i) {
        return propertyMapper.mapInt("autoSizeMinTextSize", i);
    }
}
