package app.dispatch;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.core.state.Interpolator;
import androidx.constraintlayout.core.state.Transition;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.canvas.CanvasCompat;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.navigation.NavigationView;
import com.dorbenia.webcloner.SegmentControl;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeFilter;
import org.jsoup.select.NodeVisitor;

/**
 * Each callback casts target to the type its method expects, so a target of another type throws
 * ClassCastException when that callback fires.
 */
public final class DispatchingCallback implements EventListener.Factory, Interpolator, InputConnectionCompat.OnCommitContentListener, AccessibilityViewCommand, CanvasCompat.CanvasOperation, SegmentControl.OnCheckedChangeListener, NodeVisitor, NodeFilter {
    /**
     * Only read by run(Canvas); every other callback ignores it and relies on the target type
     * alone.
     */
    public final int kind;

    public final Object target;

    public DispatchingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public EventListener create(Call call) {
        return Util.a((EventListener) target, call);
    }

    @Override
    public float getInterpolation(float f) {
        return Transition.d((String) target, f);
    }

    @Override
    public NodeFilter.FilterResult head_2(Node node, int i) {
        return Element.a((AtomicBoolean) target, node, i);
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat inputContentInfoCompat, int i, Bundle bundle) {
        return InputConnectionCompat.a((View) target, inputContentInfoCompat, i, bundle);
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments commandArguments) {
        return BottomSheetDragHandleView.a((BottomSheetDragHandleView) target, view, commandArguments);
    }

    @Override
    public void run(Canvas canvas) {
        // Kind 4 draws through MaskableFrameLayout; every other kind, including ones meant for
        // other callbacks, goes to NavigationView.
        switch (kind) {
            case 4:
                MaskableFrameLayout.b((MaskableFrameLayout) target, canvas);
                break;
            default:
                NavigationView.a((NavigationView) target, canvas);
                break;
        }
    }

    /**
     * The target must be a StringBuilder here, but an AtomicBoolean for head_2, so one instance
     * serves only one of them.
     */
    @Override
    public void head(Node node, int i) {
        Element.c((StringBuilder) target, node, i);
    }
}
