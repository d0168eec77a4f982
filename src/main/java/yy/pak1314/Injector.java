/*
 * Copies prepared patch files from the app's download folder into the game's .pak directory, and
 * deletes them again, using one of three copy modes: Shizuku, Root or plain file access ("Data").
 * run() starts a copy on a background thread through inject(), blocks repeat taps with the
 * injectBusy flag and reports the result on the UI thread. Schemes "0" to "2" copy one lobby .pak
 * file, while scheme "3" copies four files listed in scheme4Map. oneKeyFix() deletes every target
 * any scheme can write.
 */
package yy.pak1314;

import java.io.File;

public final class Injector {

    private Injector() {}

    /**
     * 持久化值 "1".."4" -> 注入业务使用的字符串 code ("0".."3")。
     * 其余值返回 null。
     */
    public static String currentFeatureCode(String val) {
        // Each stored value maps to the code one lower, for example "3" becomes "2"; null or any
        // other value falls through to null.
        if ("1".equals(val)) return "0";
        if ("2".equals(val)) return "1";
        if ("3".equals(val)) return "2";
        if ("4".equals(val)) return "3";
        return null;
    }

    /**
     * Outcome of one copy or delete: ok is the success flag and reason is the text shown to the
     * user.
     */
    public static final class Result {
        public final boolean ok; public final String reason;
        Result(boolean ok, String r) { this.ok=ok; this.reason=r; }
    }

    // 注入进行中标志，防止重复触发。
    private static volatile boolean injectBusy = false;

    public static boolean isBusy() { return injectBusy; }

    /** "授权模式"中文文本 -> 内部字符串 code */
    public static String currentAuthMode(String val) {
        // Only these three exact strings are recognised; any other text, like null, yields null,
        // which later callers treat as not authorised.
        if (val == null) return null;
        if (val.equals("Shizuku模式")) return "shizuku";
        if (val.equals("Root模式")) return "Root";
        if (val.equals("Data模式")) return "Data";
        return null;
    }

    private static String extBase() {
        // Returns null both when the directory is unavailable and when the lookup throws, so
        // inject() fails in either case.
        try { File d = UI.ctx().getExternalFilesDir(null); return d == null ? null : d.toString(); }
        catch (Throwable t) { return null; }
    }

    // 方案四固定 4 个文件映射（pkgN.zip -> 目标 .pak/.sig），循序校验/复制。
    private static final String[][] scheme4Map = {
        {"方案四/pkg1.zip", "/game_patch_1.38.12.16020.pak"},
        {"方案四/pkg2.zip", "/game_patch_1.38.12.16021.pak"},
        {"方案四/pkg3.zip", "/game_patch_1.38.12.16020.sig"},
        {"方案四/pkg4.zip", "/game_patch_1.38.12.16021.sig"},
    };

    private static Result injectScheme4(String authMode) {
        // Each source path is relative to the download root, and each target name starts with "/"
        // so it can be appended straight to PAK_DIR.
        String root = Assets.下载根() + "/";
        String[][] pairs = new String[scheme4Map.length][2];
        // Every source is checked before anything is copied, so a missing file aborts the whole
        // batch with no partial copy.
        for (int i = 0; i < scheme4Map.length; i++) {
            File f = new File(root + scheme4Map[i][0]);
            if (!f.exists()) return new Result(false, "源文件不存在：" + scheme4Map[i][0]);
            pairs[i][0] = f.getAbsolutePath();
            pairs[i][1] = ShizukuHelper.PAK_DIR + scheme4Map[i][1];
        }
        boolean[] res;
        if ("shizuku".equals(authMode)) {
            res = ShizukuHelper.copyBatch(pairs);
        } else if ("Root".equals(authMode)) {
            res = ShizukuHelper.rootCopyBatch(pairs);
        } else if ("Data".equals(authMode)) {
            // Only the Data branch creates the target directory first, and any error there is
            // ignored, so a failure shows up later as a failed copy.
            try { File r = new File(ShizukuHelper.PAK_DIR); if(!r.exists()) r.mkdirs(); } catch(Throwable t){}
            res = new boolean[pairs.length];
            for (int i = 0; i < pairs.length; i++) res[i] = ShizukuHelper.copyFileData(pairs[i][0], pairs[i][1]);
        } else {
            return new Result(false, "未授权");
        }
        // 循序报告哪一步失败
        StringBuilder fail = new StringBuilder();
        // res is read with the same index as scheme4Map, so the copy results must come back in the
        // order of pairs. For example, if pkg2 and pkg4 fail, the reason is
        // "复制失败：game_patch_1.38.12.16021.pak、game_patch_1.38.12.16021.sig".
        for (int i = 0; i < res.length; i++) {
            if (!res[i]) {
                if (fail.length() > 0) fail.append("、");
                fail.append(scheme4Map[i][1].substring(1)); // 去掉前导 /
            }
        }
        if (fail.length() == 0) return new Result(true, "成功");
        return new Result(false, "复制失败：" + fail);
    }

    // 方案四目标文件绝对路径，与 scheme4Map 顺序一致。
    public static String[] 方案四目标文件() {
        String[] out = new String[scheme4Map.length];
        for (int i = 0; i < scheme4Map.length; i++) out[i] = ShizukuHelper.PAK_DIR + scheme4Map[i][1];
        return out;
    }

    // 方案四删除：删除 4 个已注入文件。
    private static Result deleteScheme4(String authMode) {
        String[] targets = new String[scheme4Map.length];
        for (int i = 0; i < scheme4Map.length; i++) targets[i] = ShizukuHelper.PAK_DIR + scheme4Map[i][1];
        boolean ok;
        if ("shizuku".equals(authMode)) ok = ShizukuHelper.deleteBatch(targets);
        else if ("Root".equals(authMode)) ok = ShizukuHelper.rootDeleteBatch(targets);
        else if ("Data".equals(authMode)) {
            boolean dok = true;
            // A target that is already absent counts as deleted, and only a failed delete or an
            // exception clears dok.
            for (String p : targets) { try{ File f=new File(p); if(f.exists() && !f.delete()) dok=false; }catch(Throwable t){dok=false;} }
            ok = dok;
        } else return new Result(false, "未授权");
        return new Result(ok, ok ? "成功" : "删除失败");
    }

    // 方案 -> {原文件路径,对应.pak,新文件路径,同上}
    private static String[] scheme(String schemeCode) {
        // Index 0 is the original source and index 2 is the scheme's source; both go to the same
        // .pak name. "3" never reaches here from inject() or deleteInjected(), and any code
        // outside "0".."2" gives null.
        String root = Assets.下载根() + "/";
        if ("0".equals(schemeCode)) return new String[]{root+"原版/1.zip","/map_lobby_1.38.12.15910.pak", root+"方案一/2.zip","/map_lobby_1.38.12.15910.pak"};
        if ("1".equals(schemeCode)) return new String[]{root+"原版/1.zip","/map_lobby_1.38.12.15910.pak", root+"方案二/3.zip","/map_lobby_1.38.12.15910.pak"};
        if ("2".equals(schemeCode)) return new String[]{root+"原版/1.zip","/map_lobby_1.38.12.15910.pak", root+"方案三/4.zip","/map_lobby_1.38.12.15910.pak"};
        return null;
    }

    // 按方案与功能选择源文件，并以当前授权模式复制到 .pak 目录。
    public static Result inject(String authMode, String schemeCode, String featureCode) {
        if (extBase() == null) return new Result(false, "存储目录不可用");
        if ("3".equals(schemeCode)) return injectScheme4(authMode);
        String[] a = scheme(schemeCode);
        if (a == null) return new Result(false, "未选择方案");
        String src, dstName;
        // Only "0" selects the original file, and any other feature code, including null, selects
        // the scheme's file. For example, scheme "1" with feature "2" copies 方案二/3.zip to PAK_DIR
        // plus /map_lobby_1.38.12.15910.pak.
        if ("0".equals(featureCode)) { src=a[0]; dstName=a[1]; }
        else                       { src=a[2]; dstName=a[3]; }
        if (!new File(src).exists()) return new Result(false, "源文件不存在");
        String dst = ShizukuHelper.PAK_DIR + dstName;
        boolean ok;
        if ("shizuku".equals(authMode)) ok = ShizukuHelper.copy(src, dst);
        else if ("Root".equals(authMode))  ok = ShizukuHelper.copyFileWithRoot(src, dst);
        else if ("Data".equals(authMode))  ok = ShizukuHelper.copyFileData(src, dst);
        else return new Result(false, "未授权");
        return new Result(ok, ok ? "成功" : "复制失败");
    }

    public static Result deleteInjected(String authMode, String schemeCode) {
        if ("3".equals(schemeCode)) return deleteScheme4(authMode);
        String[] a = scheme(schemeCode);
        if (a == null) return new Result(false, "未选择方案");
        // Only the shared target name a[1] is needed, so deletion does not depend on the feature
        // code.
        String dst = ShizukuHelper.PAK_DIR + a[1];
        boolean ok;
        if ("shizuku".equals(authMode)) ok = ShizukuHelper.deleteBatch(dst);
        else if ("Root".equals(authMode)) ok = ShizukuHelper.rootDeleteBatch(dst);
        else if ("Data".equals(authMode)) { File f = new File(dst); ok = !f.exists() || f.delete(); }
        else return new Result(false, "未授权");
        return new Result(ok, ok ? "成功" : "删除失败");
    }

    /** 注入按钮触发。featureCode 作为功能 code 传给 inject()（"0" 选原版文件），feat 未使用，
     *  authMode=当前授权模式字符串，schemeCode=方案code。 */
    public static void run(String featureCode, String feat, String authMode, String schemeCode, Runnable onState) {
        // A tap while a copy is running is ignored, and the validation hints below do not set the
        // flag.
        if (injectBusy) return;
        if (authMode == null) { UI.hint("请先在权限页面选择并授权权限"); return; }
        if (schemeCode == null) { UI.hint("请先选择方案"); return; }
        if (onState != null) UI.runUi(onState);
        // The flag is set on the calling thread before the background task starts, so a second
        // call made right away already returns early.
        injectBusy = true;
        UI.bgThread(() -> {
            Result r = inject(authMode, schemeCode, featureCode);
            UI.runUi(() -> {
                // The flag is cleared before onState runs, so the state callback sees the task as
                // finished.
                injectBusy = false;
                if (onState != null) UI.runUi(onState);
                if (r.ok) UI.island(1, "Hook成功！");
                else UI.island(2, "Hook失败！请点击一键修复");
            });
        });
    }

    // 一键修复：根据当前授权模式删除指定的 .pak 文件，完成后执行回调。
    public static void oneKeyFix(String authMode, Runnable onDone) {
        // Unlike run(), this does not check injectBusy.
        UI.bgThread(() -> {
            boolean ok = false;
            String[] scheme4Targets = 方案四目标文件();
            // The lobby .pak goes first, followed by the four scheme-four targets, so every target
            // any scheme writes is removed whichever scheme was used.
            String[] tg = new String[scheme4Targets.length + 1];
            tg[0] = ShizukuHelper.PAK_DIR + "/map_lobby_1.38.12.15910.pak";
            System.arraycopy(scheme4Targets, 0, tg, 1, scheme4Targets.length);

            if ("shizuku".equals(authMode)) ok = ShizukuHelper.deleteBatch(tg);
            else if ("Root".equals(authMode)) ok = ShizukuHelper.rootDeleteBatch(tg);
            else if ("Data".equals(authMode)) {
                ok = true;
                for (String p : tg) { try{ File f=new File(p); if(f.exists() && !f.delete()) ok=false; }catch(Throwable t){ok=false;} }
            } else {
                // When no mode is authorised, onDone is not called.
                UI.runUi(() -> UI.hint("请先在权限页面选择并授权权限"));
                return;
            }

            final boolean fok = ok;
            UI.runUi(() -> {
                if (fok) UI.hint("删除成功"); else UI.hint("删除失败");
                if (onDone != null) onDone.run();
            });
        });
    }
}
