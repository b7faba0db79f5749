/*
 * Holds one shared composable lambda for a lazy-list item that shows a fixed message saying no
 * linked channel is available in this account. The lambda is stored in a static field and exposed
 * through a getter, so every caller gets the same instance.
 */
package br.com.torrevia.iptv.feature.f1;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ComposableSingletons$F1ScreenKt {
    public static final ComposableSingletons$F1ScreenKt INSTANCE = new ComposableSingletons$F1ScreenKt();
    /**
     * Created once when the class loads, under key 1933808103, which also labels the lambda in
     * trace events.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> lambda$1933808103 = (Function3) ComposableLambdaKt.composableLambdaInstance(1933808103, false, (Function3<LazyItemScope, Composer, Integer, Unit>) ComposableSingletons$F1ScreenKt::lambda_1933808103$lambda$0);

    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$1933808103$app() {
        return lambda$1933808103;
    }

    static final Unit lambda_1933808103$lambda$0(LazyItemScope $this$item, Composer $composer, int $changed) {
        Intrinsics.checkNotNullParameter($this$item, "$this$item");
        ComposerKt.sourceInformation($composer, "C154@11645L63:F1Screen.kt#1fr835");
        // When the composer reports that these change flags need no execution, the whole group is
        // skipped and nothing is emitted.
        if (!$composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
            $composer.skipToGroupEnd();
        } else {
            // Trace start and end events bracket the body only while a trace is in progress.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1933808103, $changed, -1, "br.com.torrevia.iptv.feature.f1.ComposableSingletons$F1ScreenKt.lambda$1933808103.<anonymous> (F1Screen.kt:154)");
            }
            F1ScreenKt._access$FText_uDo3WH8("Nenhum canal vinculado disponível nesta conta.", null, 14, 0L, false, $composer, 390, 26);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
