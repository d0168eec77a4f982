package valvovel.wpdpf;

import android.content.res.Configuration;
import android.content.res.Resources;

import cblol.ifoif.vxcox;

import kotlin.jvm.internal.Intrinsics;

import vbafu.sbjnt;

public final class ResourcesToConfiguration extends vxcox implements sbjnt<Resources, Configuration> {
    /**
     * Holds no state, so one shared instance can serve every caller.
     */
    public static final ResourcesToConfiguration INSTANCE = new ResourcesToConfiguration();

    public ResourcesToConfiguration() {
        super(1);
    }

    @Override
    public final Configuration toogij(Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "it");
        return resources.getConfiguration();
    }
}
