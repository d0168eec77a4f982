/*
 * Routes package-manager calls between two managers. Each lookup that declares
 * NameNotFoundException first goes to plugin; if plugin throws NameNotFoundException, the call is
 * retried on host with the same arguments. Every other call goes to host alone. If host also
 * throws, host's exception reaches the caller and the plugin's is dropped; any other exception
 * from plugin propagates without trying host. Nothing is cached besides the two managers, so each
 * call asks again. Because routing follows the declared exception, overloads of one name can route
 * differently.
 */
package pmwrapper.plugin;

import android.content.pm.PackageManager;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.FeatureInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.InstantAppInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.IntentFilterVerificationInfo;
import android.content.pm.KeySet;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageItemInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.VerifierDeviceIdentity;
import android.content.pm.VersionedPackage;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.UserHandle;
import android.os.storage.VolumeInfo;
import java.util.List;

/**
 * A package manager that asks the plugin's manager first wherever a lookup can fail with
 * NameNotFoundException, then the host's; every other call goes to the host's manager.
 */
public class PackageManagerWrapper extends PackageManager {
    /**
     * Only the fallback lookups ask this manager, and always first. It is not checked for null: a
     * null value makes those lookups throw NullPointerException, which the catch clauses do not
     * take, so host is not tried.
     */
    public final PackageManager plugin;
    /**
     * Target of every call without fallback and of each retry; a null value makes calls fail at
     * once.
     */
    public final PackageManager host;

    /**
     * Order matters: swapping the two arguments reverses which manager answers first.
     */
    public PackageManagerWrapper(PackageManager plugin, PackageManager host) {
        this.plugin = plugin;
        this.host = host;
    }

    /**
     * Host fills the caller's list in place and returns its preferred home activity; plugin adds
     * nothing.
     */
    @Override public ComponentName getHomeActivities(List<ResolveInfo> a0) { return host.getHomeActivities(a0); }
    @Override public ComponentName getInstantAppInstallerComponent() { return host.getInstantAppInstallerComponent(); }
    @Override public ComponentName getInstantAppResolverSettingsComponent() { return host.getInstantAppResolverSettingsComponent(); }
    @Override public Intent getCarLaunchIntentForPackage(String a0) { return host.getCarLaunchIntentForPackage(a0); }
    /**
     * getLaunchIntentForPackage and its car and leanback variants never ask plugin, so whatever
     * host returns for the name, null included, is final.
     */
    @Override public Intent getLaunchIntentForPackage(String a0) { return host.getLaunchIntentForPackage(a0); }
    @Override public Intent getLeanbackLaunchIntentForPackage(String a0) { return host.getLeanbackLaunchIntentForPackage(a0); }
    /**
     * Example: for component x with flags f, plugin.getActivityInfo(x, f) is tried; if it throws
     * NameNotFoundException, host.getActivityInfo(x, f) is returned, and if that throws too, the
     * caller gets host's exception. Every method here that catches NameNotFoundException uses this
     * pattern, with its arguments passed unchanged.
     */
    @Override public ActivityInfo getActivityInfo(ComponentName a0, int a1) throws NameNotFoundException { try { return plugin.getActivityInfo(a0, a1); } catch (NameNotFoundException e) { return host.getActivityInfo(a0, a1); } }
    @Override public ActivityInfo getReceiverInfo(ComponentName a0, int a1) throws NameNotFoundException { try { return plugin.getReceiverInfo(a0, a1); } catch (NameNotFoundException e) { return host.getReceiverInfo(a0, a1); } }
    /**
     * Whatever plugin returns is final, a null result included, since only the exception triggers
     * the retry.
     */
    @Override public ApplicationInfo getApplicationInfo(String a0, int a1) throws NameNotFoundException { try { return plugin.getApplicationInfo(a0, a1); } catch (NameNotFoundException e) { return host.getApplicationInfo(a0, a1); } }
    /**
     * The user argument is passed unchanged to both managers; nothing here maps users.
     */
    @Override public ApplicationInfo getApplicationInfoAsUser(String a0, int a1, int a2) throws NameNotFoundException { try { return plugin.getApplicationInfoAsUser(a0, a1, a2); } catch (NameNotFoundException e) { return host.getApplicationInfoAsUser(a0, a1, a2); } }
    @Override public ChangedPackages getChangedPackages(int a0) { return host.getChangedPackages(a0); }
    @Override public FeatureInfo[] getSystemAvailableFeatures() { return host.getSystemAvailableFeatures(); }
    /**
     * Instrumentation info falls back, but queryInstrumentation below does not, because it
     * declares no NameNotFoundException.
     */
    @Override public InstrumentationInfo getInstrumentationInfo(ComponentName a0, int a1) throws NameNotFoundException { try { return plugin.getInstrumentationInfo(a0, a1); } catch (NameNotFoundException e) { return host.getInstrumentationInfo(a0, a1); } }
    /**
     * getKeySetByAlias and getSigningKeySet go to host, so the KeySet they return comes from the
     * same manager as isSignedBy and isSignedByExactly, which also go to host.
     */
    @Override public KeySet getKeySetByAlias(String a0, String a1) { return host.getKeySetByAlias(a0, a1); }
    @Override public KeySet getSigningKeySet(String a0) { return host.getSigningKeySet(a0); }
    /**
     * Both getPackageInfo overloads fall back, one matching on the VersionedPackage and one on the
     * name alone; flags are not altered, so a GET_ACTIVITIES request made of plugin is made of
     * host as well.
     */
    @Override public PackageInfo getPackageInfo(VersionedPackage a0, int a1) throws NameNotFoundException { try { return plugin.getPackageInfo(a0, a1); } catch (NameNotFoundException e) { return host.getPackageInfo(a0, a1); } }
    @Override public PackageInfo getPackageInfo(String a0, int a1) throws NameNotFoundException { try { return plugin.getPackageInfo(a0, a1); } catch (NameNotFoundException e) { return host.getPackageInfo(a0, a1); } }
    @Override public PackageInfo getPackageInfoAsUser(String a0, int a1, int a2) throws NameNotFoundException { try { return plugin.getPackageInfoAsUser(a0, a1, a2); } catch (NameNotFoundException e) { return host.getPackageInfoAsUser(a0, a1, a2); } }
    @Override public PackageInstaller getPackageInstaller() { return host.getPackageInstaller(); }
    /**
     * Permission and permission-group info fall back, while adding or removing permissions and
     * listing all permission groups go to host alone.
     */
    @Override public PermissionGroupInfo getPermissionGroupInfo(String a0, int a1) throws NameNotFoundException { try { return plugin.getPermissionGroupInfo(a0, a1); } catch (NameNotFoundException e) { return host.getPermissionGroupInfo(a0, a1); } }
    @Override public PermissionInfo getPermissionInfo(String a0, int a1) throws NameNotFoundException { try { return plugin.getPermissionInfo(a0, a1); } catch (NameNotFoundException e) { return host.getPermissionInfo(a0, a1); } }
    @Override public ProviderInfo getProviderInfo(ComponentName a0, int a1) throws NameNotFoundException { try { return plugin.getProviderInfo(a0, a1); } catch (NameNotFoundException e) { return host.getProviderInfo(a0, a1); } }
    /**
     * resolveContentProvider and its AsUser form go to host only; they signal a miss with null
     * rather than declaring NameNotFoundException, so the routing rule gives them no fallback.
     */
    @Override public ProviderInfo resolveContentProvider(String a0, int a1) { return host.resolveContentProvider(a0, a1); }
    @Override public ProviderInfo resolveContentProviderAsUser(String a0, int a1, int a2) { return host.resolveContentProviderAsUser(a0, a1, a2); }
    /**
     * Intent resolution through resolveActivity, resolveService and their AsUser forms is answered
     * by host alone; plugin is never consulted, so a match that only plugin could make is not
     * returned.
     */
    @Override public ResolveInfo resolveActivity(Intent a0, int a1) { return host.resolveActivity(a0, a1); }
    @Override public ResolveInfo resolveActivityAsUser(Intent a0, int a1, int a2) { return host.resolveActivityAsUser(a0, a1, a2); }
    @Override public ResolveInfo resolveService(Intent a0, int a1) { return host.resolveService(a0, a1); }
    @Override public ResolveInfo resolveServiceAsUser(Intent a0, int a1, int a2) { return host.resolveServiceAsUser(a0, a1, a2); }
    @Override public ServiceInfo getServiceInfo(ComponentName a0, int a1) throws NameNotFoundException { try { return plugin.getServiceInfo(a0, a1); } catch (NameNotFoundException e) { return host.getServiceInfo(a0, a1); } }
    @Override public VerifierDeviceIdentity getVerifierDeviceIdentity() { return host.getVerifierDeviceIdentity(); }
    /**
     * getResourcesForActivity and every getResourcesForApplication overload fall back, the
     * ApplicationInfo overload included, because each declares NameNotFoundException. Compare
     * getApplicationIcon(ApplicationInfo), which goes to host only.
     */
    @Override public Resources getResourcesForActivity(ComponentName a0) throws NameNotFoundException { try { return plugin.getResourcesForActivity(a0); } catch (NameNotFoundException e) { return host.getResourcesForActivity(a0); } }
    @Override public Resources getResourcesForApplication(ApplicationInfo a0) throws NameNotFoundException { try { return plugin.getResourcesForApplication(a0); } catch (NameNotFoundException e) { return host.getResourcesForApplication(a0); } }
    @Override public Resources getResourcesForApplication(String a0) throws NameNotFoundException { try { return plugin.getResourcesForApplication(a0); } catch (NameNotFoundException e) { return host.getResourcesForApplication(a0); } }
    @Override public Resources getResourcesForApplicationAsUser(String a0, int a1) throws NameNotFoundException { try { return plugin.getResourcesForApplicationAsUser(a0, a1); } catch (NameNotFoundException e) { return host.getResourcesForApplicationAsUser(a0, a1); } }
    /**
     * getXml, together with getDrawable and getText taking a package name, resource id and
     * ApplicationInfo, is asked of host only; host's answer, which may be null, is final even when
     * plugin could supply the resource.
     */
    @Override public XmlResourceParser getXml(String a0, int a1, ApplicationInfo a2) { return host.getXml(a0, a1, a2); }
    /**
     * Banner, icon and logo lookups by ComponentName or by Intent fall back from plugin to host,
     * and each overload passes the same argument to both managers.
     */
    @Override public Drawable getActivityBanner(ComponentName a0) throws NameNotFoundException { try { return plugin.getActivityBanner(a0); } catch (NameNotFoundException e) { return host.getActivityBanner(a0); } }
    @Override public Drawable getActivityBanner(Intent a0) throws NameNotFoundException { try { return plugin.getActivityBanner(a0); } catch (NameNotFoundException e) { return host.getActivityBanner(a0); } }
    @Override public Drawable getActivityIcon(ComponentName a0) throws NameNotFoundException { try { return plugin.getActivityIcon(a0); } catch (NameNotFoundException e) { return host.getActivityIcon(a0); } }
    @Override public Drawable getActivityIcon(Intent a0) throws NameNotFoundException { try { return plugin.getActivityIcon(a0); } catch (NameNotFoundException e) { return host.getActivityIcon(a0); } }
    @Override public Drawable getActivityLogo(ComponentName a0) throws NameNotFoundException { try { return plugin.getActivityLogo(a0); } catch (NameNotFoundException e) { return host.getActivityLogo(a0); } }
    @Override public Drawable getActivityLogo(Intent a0) throws NameNotFoundException { try { return plugin.getActivityLogo(a0); } catch (NameNotFoundException e) { return host.getActivityLogo(a0); } }
    /**
     * This ApplicationInfo form declares no NameNotFoundException and goes to host only, while the
     * String overload just below falls back.
     */
    @Override public Drawable getApplicationBanner(ApplicationInfo a0) { return host.getApplicationBanner(a0); }
    @Override public Drawable getApplicationBanner(String a0) throws NameNotFoundException { try { return plugin.getApplicationBanner(a0); } catch (NameNotFoundException e) { return host.getApplicationBanner(a0); } }
    /**
     * Same split as for banners. Example: getApplicationIcon with the name x tries plugin, then
     * host; getApplicationIcon with an ApplicationInfo for x asks host alone.
     */
    @Override public Drawable getApplicationIcon(ApplicationInfo a0) { return host.getApplicationIcon(a0); }
    @Override public Drawable getApplicationIcon(String a0) throws NameNotFoundException { try { return plugin.getApplicationIcon(a0); } catch (NameNotFoundException e) { return host.getApplicationIcon(a0); } }
    @Override public Drawable getApplicationLogo(ApplicationInfo a0) { return host.getApplicationLogo(a0); }
    @Override public Drawable getApplicationLogo(String a0) throws NameNotFoundException { try { return plugin.getApplicationLogo(a0); } catch (NameNotFoundException e) { return host.getApplicationLogo(a0); } }
    /**
     * The default icon, the badge methods and the item-icon loaders have no lookup that declares
     * NameNotFoundException, so host draws all of them.
     */
    @Override public Drawable getDefaultActivityIcon() { return host.getDefaultActivityIcon(); }
    @Override public Drawable getDrawable(String a0, int a1, ApplicationInfo a2) { return host.getDrawable(a0, a1, a2); }
    @Override public Drawable getInstantAppIcon(String a0) { return host.getInstantAppIcon(a0); }
    @Override public Drawable getUserBadgeForDensity(UserHandle a0, int a1) { return host.getUserBadgeForDensity(a0, a1); }
    @Override public Drawable getUserBadgeForDensityNoBackground(UserHandle a0, int a1) { return host.getUserBadgeForDensityNoBackground(a0, a1); }
    @Override public Drawable getUserBadgedDrawableForDensity(Drawable a0, UserHandle a1, Rect a2, int a3) { return host.getUserBadgedDrawableForDensity(a0, a1, a2, a3); }
    @Override public Drawable getUserBadgedIcon(Drawable a0, UserHandle a1) { return host.getUserBadgedIcon(a0, a1); }
    @Override public Drawable loadItemIcon(PackageItemInfo a0, ApplicationInfo a1) { return host.loadItemIcon(a0, a1); }
    @Override public Drawable loadUnbadgedItemIcon(PackageItemInfo a0, ApplicationInfo a1) { return host.loadUnbadgedItemIcon(a0, a1); }
    /**
     * Storage-volume queries and the move calls further down are all answered by host.
     */
    @Override public VolumeInfo getPackageCurrentVolume(ApplicationInfo a0) { return host.getPackageCurrentVolume(a0); }
    @Override public VolumeInfo getPrimaryStorageCurrentVolume() { return host.getPrimaryStorageCurrentVolume(); }
    /**
     * Permissions added through either call are added to host only; plugin never sees them.
     */
    @Override public boolean addPermission(PermissionInfo a0) { return host.addPermission(a0); }
    @Override public boolean addPermissionAsync(PermissionInfo a0) { return host.addPermissionAsync(a0); }
    @Override public boolean arePermissionsIndividuallyControlled() { return host.arePermissionsIndividuallyControlled(); }
    @Override public boolean canRequestPackageInstalls() { return host.canRequestPackageInstalls(); }
    @Override public boolean getApplicationHiddenSettingAsUser(String a0, UserHandle a1) { return host.getApplicationHiddenSettingAsUser(a0, a1); }
    /**
     * Feature and mode queries such as hasSystemFeature and isSafeMode are answered by host, and
     * so are both isInstantApp overloads, even the one naming a package.
     */
    @Override public boolean hasSystemFeature(String a0) { return host.hasSystemFeature(a0); }
    @Override public boolean hasSystemFeature(String a0, int a1) { return host.hasSystemFeature(a0, a1); }
    @Override public boolean isInstantApp() { return host.isInstantApp(); }
    @Override public boolean isInstantApp(String a0) { return host.isInstantApp(a0); }
    @Override public boolean isPackageAvailable(String a0) { return host.isPackageAvailable(a0); }
    @Override public boolean isPackageSuspendedForUser(String a0, int a1) { return host.isPackageSuspendedForUser(a0, a1); }
    @Override public boolean isPermissionRevokedByPolicy(String a0, String a1) { return host.isPermissionRevokedByPolicy(a0, a1); }
    @Override public boolean isSafeMode() { return host.isSafeMode(); }
    @Override public boolean isSignedBy(String a0, KeySet a1) { return host.isSignedBy(a0, a1); }
    @Override public boolean isSignedByExactly(String a0, KeySet a1) { return host.isSignedByExactly(a0, a1); }
    @Override public boolean isUpgrade() { return host.isUpgrade(); }
    @Override public boolean isWirelessConsentModeEnabled() { return host.isWirelessConsentModeEnabled(); }
    @Override public boolean setApplicationHiddenSettingAsUser(String a0, boolean a1, UserHandle a2) { return host.setApplicationHiddenSettingAsUser(a0, a1, a2); }
    @Override public boolean setDefaultBrowserPackageNameAsUser(String a0, int a1) { return host.setDefaultBrowserPackageNameAsUser(a0, a1); }
    /**
     * The instant-app cookie calls (set, get, clear, update and both size limits) all go to host,
     * so a cookie written through this wrapper is read back from the same manager.
     */
    @Override public boolean setInstantAppCookie(byte[] a0) { return host.setInstantAppCookie(a0); }
    @Override public boolean shouldShowRequestPermissionRationale(String a0) { return host.shouldShowRequestPermissionRationale(a0); }
    @Override public boolean updateIntentVerificationStatusAsUser(String a0, int a1, int a2) { return host.updateIntentVerificationStatusAsUser(a0, a1, a2); }
    @Override public byte[] getInstantAppCookie() { return host.getInstantAppCookie(); }
    /**
     * checkPermission and both checkSignatures overloads return host's int result; they declare no
     * NameNotFoundException, so an unknown package yields host's status code rather than a retry.
     */
    @Override public int checkPermission(String a0, String a1) { return host.checkPermission(a0, a1); }
    @Override public int checkSignatures(int a0, int a1) { return host.checkSignatures(a0, a1); }
    @Override public int checkSignatures(String a0, String a1) { return host.checkSignatures(a0, a1); }
    /**
     * getApplicationEnabledSetting and getComponentEnabledSetting read from host, and
     * setApplicationEnabledSetting and setComponentEnabledSetting further down write to host, so a
     * setting written through this wrapper is read back from the same manager.
     */
    @Override public int getApplicationEnabledSetting(String a0) { return host.getApplicationEnabledSetting(a0); }
    @Override public int getComponentEnabledSetting(ComponentName a0) { return host.getComponentEnabledSetting(a0); }
    @Override public int getInstallReason(String a0, UserHandle a1) { return host.getInstallReason(a0, a1); }
    @Override public int getInstantAppCookieMaxBytes() { return host.getInstantAppCookieMaxBytes(); }
    @Override public int getInstantAppCookieMaxSize() { return host.getInstantAppCookieMaxSize(); }
    @Override public int getIntentVerificationStatusAsUser(String a0, int a1) { return host.getIntentVerificationStatusAsUser(a0, a1); }
    @Override public int getMoveStatus(int a0) { return host.getMoveStatus(a0); }
    /**
     * The uid lookups fall back, including both getPackageUidAsUser overloads and
     * getUidForSharedUser. Any int that plugin returns, zero or negative included, is final; only
     * the exception causes a retry.
     */
    @Override public int getPackageUid(String a0, int a1) throws NameNotFoundException { try { return plugin.getPackageUid(a0, a1); } catch (NameNotFoundException e) { return host.getPackageUid(a0, a1); } }
    @Override public int getPackageUidAsUser(String a0, int a1) throws NameNotFoundException { try { return plugin.getPackageUidAsUser(a0, a1); } catch (NameNotFoundException e) { return host.getPackageUidAsUser(a0, a1); } }
    @Override public int getPackageUidAsUser(String a0, int a1, int a2) throws NameNotFoundException { try { return plugin.getPackageUidAsUser(a0, a1, a2); } catch (NameNotFoundException e) { return host.getPackageUidAsUser(a0, a1, a2); } }
    @Override public int getPermissionFlags(String a0, String a1, UserHandle a2) { return host.getPermissionFlags(a0, a1, a2); }
    @Override public int getPreferredActivities(List<IntentFilter> a0, List<ComponentName> a1, String a2) { return host.getPreferredActivities(a0, a1, a2); }
    @Override public int getUidForSharedUser(String a0) throws NameNotFoundException { try { return plugin.getUidForSharedUser(a0); } catch (NameNotFoundException e) { return host.getUidForSharedUser(a0); } }
    /**
     * installExistingPackage and its overloads change state yet follow the fallback rule because
     * they declare NameNotFoundException, so host is asked to install only after plugin has
     * refused with NameNotFoundException.
     */
    @Override public int installExistingPackage(String a0) throws NameNotFoundException { try { return plugin.installExistingPackage(a0); } catch (NameNotFoundException e) { return host.installExistingPackage(a0); } }
    @Override public int installExistingPackage(String a0, int a1) throws NameNotFoundException { try { return plugin.installExistingPackage(a0, a1); } catch (NameNotFoundException e) { return host.installExistingPackage(a0, a1); } }
    @Override public int installExistingPackageAsUser(String a0, int a1) throws NameNotFoundException { try { return plugin.installExistingPackageAsUser(a0, a1); } catch (NameNotFoundException e) { return host.installExistingPackageAsUser(a0, a1); } }
    @Override public int movePackage(String a0, VolumeInfo a1) { return host.movePackage(a0, a1); }
    @Override public int movePrimaryStorage(VolumeInfo a0) { return host.movePrimaryStorage(a0); }
    @Override public int[] getPackageGids(String a0) throws NameNotFoundException { try { return plugin.getPackageGids(a0); } catch (NameNotFoundException e) { return host.getPackageGids(a0); } }
    @Override public int[] getPackageGids(String a0, int a1) throws NameNotFoundException { try { return plugin.getPackageGids(a0, a1); } catch (NameNotFoundException e) { return host.getPackageGids(a0, a1); } }
    /**
     * getApplicationLabel takes an ApplicationInfo and declares no NameNotFoundException, so
     * unlike the name-based lookups above it has no fallback.
     */
    @Override public CharSequence getApplicationLabel(ApplicationInfo a0) { return host.getApplicationLabel(a0); }
    @Override public CharSequence getText(String a0, int a1, ApplicationInfo a2) { return host.getText(a0, a1, a2); }
    @Override public CharSequence getUserBadgedLabel(CharSequence a0, UserHandle a1) { return host.getUserBadgedLabel(a0, a1); }
    /**
     * Name queries for the installer, the default browser, uid-to-name mapping and the shared
     * library package names go to host; getNameForUid and getPackagesForUid return host's answer,
     * null included.
     */
    @Override public String getDefaultBrowserPackageNameAsUser(int a0) { return host.getDefaultBrowserPackageNameAsUser(a0); }
    @Override public String getInstallerPackageName(String a0) { return host.getInstallerPackageName(a0); }
    @Override public String getInstantAppAndroidId(String a0, UserHandle a1) { return host.getInstantAppAndroidId(a0, a1); }
    @Override public String getNameForUid(int a0) { return host.getNameForUid(a0); }
    @Override public String getServicesSystemSharedLibraryPackageName() { return host.getServicesSystemSharedLibraryPackageName(); }
    @Override public String getSharedSystemSharedLibraryPackageName() { return host.getSharedSystemSharedLibraryPackageName(); }
    /**
     * Host maps the whole array between canonical and current package names in one call; no name
     * in it is looked up in plugin.
     */
    @Override public String[] canonicalToCurrentPackageNames(String[] a0) { return host.canonicalToCurrentPackageNames(a0); }
    @Override public String[] currentToCanonicalPackageNames(String[] a0) { return host.currentToCanonicalPackageNames(a0); }
    @Override public String[] getNamesForUids(int[] a0) { return host.getNamesForUids(a0); }
    @Override public String[] getPackagesForUid(int a0) { return host.getPackagesForUid(a0); }
    @Override public String[] getSystemSharedLibraryNames() { return host.getSystemSharedLibraryNames(); }
    /**
     * List queries such as getInstalledPackages and getInstalledApplications return host's list
     * unchanged; no entries from plugin are merged in.
     */
    @Override public List<IntentFilter> getAllIntentFilters(String a0) { return host.getAllIntentFilters(a0); }
    @Override public List<ApplicationInfo> getInstalledApplications(int a0) { return host.getInstalledApplications(a0); }
    @Override public List<ApplicationInfo> getInstalledApplicationsAsUser(int a0, int a1) { return host.getInstalledApplicationsAsUser(a0, a1); }
    @Override public List<InstantAppInfo> getInstantApps() { return host.getInstantApps(); }
    @Override public List<InstrumentationInfo> queryInstrumentation(String a0, int a1) { return host.queryInstrumentation(a0, a1); }
    @Override public List<IntentFilterVerificationInfo> getIntentFilterVerifications(String a0) { return host.getIntentFilterVerifications(a0); }
    @Override public List<PackageInfo> getInstalledPackages(int a0) { return host.getInstalledPackages(a0); }
    @Override public List<PackageInfo> getInstalledPackagesAsUser(int a0, int a1) { return host.getInstalledPackagesAsUser(a0, a1); }
    @Override public List<PackageInfo> getPackagesHoldingPermissions(String[] a0, int a1) { return host.getPackagesHoldingPermissions(a0, a1); }
    @Override public List<PackageInfo> getPreferredPackages(int a0) { return host.getPreferredPackages(a0); }
    @Override public List<PermissionGroupInfo> getAllPermissionGroups(int a0) { return host.getAllPermissionGroups(a0); }
    /**
     * This is the only list query here that falls back, because it alone among them declares
     * NameNotFoundException.
     */
    @Override public List<PermissionInfo> queryPermissionsByGroup(String a0, int a1) throws NameNotFoundException { try { return plugin.queryPermissionsByGroup(a0, a1); } catch (NameNotFoundException e) { return host.queryPermissionsByGroup(a0, a1); } }
    @Override public List<ProviderInfo> queryContentProviders(String a0, int a1, int a2) { return host.queryContentProviders(a0, a1, a2); }
    /**
     * Receiver, activity, service and content-provider queries by Intent are answered by host
     * only, and the list returned is host's with nothing added from plugin.
     */
    @Override public List<ResolveInfo> queryBroadcastReceivers(Intent a0, int a1) { return host.queryBroadcastReceivers(a0, a1); }
    @Override public List<ResolveInfo> queryBroadcastReceiversAsUser(Intent a0, int a1, int a2) { return host.queryBroadcastReceiversAsUser(a0, a1, a2); }
    @Override public List<ResolveInfo> queryIntentActivities(Intent a0, int a1) { return host.queryIntentActivities(a0, a1); }
    @Override public List<ResolveInfo> queryIntentActivitiesAsUser(Intent a0, int a1, int a2) { return host.queryIntentActivitiesAsUser(a0, a1, a2); }
    @Override public List<ResolveInfo> queryIntentActivityOptions(ComponentName a0, Intent[] a1, Intent a2, int a3) { return host.queryIntentActivityOptions(a0, a1, a2, a3); }
    @Override public List<ResolveInfo> queryIntentContentProviders(Intent a0, int a1) { return host.queryIntentContentProviders(a0, a1); }
    @Override public List<ResolveInfo> queryIntentContentProvidersAsUser(Intent a0, int a1, int a2) { return host.queryIntentContentProvidersAsUser(a0, a1, a2); }
    @Override public List<ResolveInfo> queryIntentServices(Intent a0, int a1) { return host.queryIntentServices(a0, a1); }
    @Override public List<ResolveInfo> queryIntentServicesAsUser(Intent a0, int a1, int a2) { return host.queryIntentServicesAsUser(a0, a1, a2); }
    /**
     * Shared libraries, including the per-user list, are listed by host.
     */
    @Override public List<SharedLibraryInfo> getSharedLibraries(int a0) { return host.getSharedLibraries(a0); }
    @Override public List<SharedLibraryInfo> getSharedLibrariesAsUser(int a0, int a1) { return host.getSharedLibrariesAsUser(a0, a1); }
    @Override public List<VolumeInfo> getPackageCandidateVolumes(ApplicationInfo a0) { return host.getPackageCandidateVolumes(a0); }
    @Override public List<VolumeInfo> getPrimaryStorageCandidateVolumes() { return host.getPrimaryStorageCandidateVolumes(); }
    /**
     * Each void method from here to the end forwards to host and returns nothing of its own; none
     * touches plugin, so changes such as preferred activities, component settings and permission
     * grants happen in host alone.
     */
    @Override public void addCrossProfileIntentFilter(IntentFilter a0, int a1, int a2, int a3) { host.addCrossProfileIntentFilter(a0, a1, a2, a3); }
    /**
     * addOnPermissionsChangeListener and removeOnPermissionsChangeListener both reach host, so a
     * listener added through this wrapper can be removed through it; registerMoveCallback and
     * unregisterMoveCallback pair the same way.
     */
    @Override public void addOnPermissionsChangeListener(OnPermissionsChangedListener a0) { host.addOnPermissionsChangeListener(a0); }
    @Override public void addPackageToPreferred(String a0) { host.addPackageToPreferred(a0); }
    @Override public void addPreferredActivity(IntentFilter a0, int a1, ComponentName[] a2, ComponentName a3) { host.addPreferredActivity(a0, a1, a2, a3); }
    /**
     * The observer is handed to host unchanged, so its callback reports on host's work; nothing
     * here waits for it.
     */
    @Override public void clearApplicationUserData(String a0, IPackageDataObserver a1) { host.clearApplicationUserData(a0, a1); }
    @Override public void clearCrossProfileIntentFilters(int a0) { host.clearCrossProfileIntentFilters(a0); }
    @Override public void clearInstantAppCookie() { host.clearInstantAppCookie(); }
    @Override public void clearPackagePreferredActivities(String a0) { host.clearPackagePreferredActivities(a0); }
    @Override public void deleteApplicationCacheFiles(String a0, IPackageDataObserver a1) { host.deleteApplicationCacheFiles(a0, a1); }
    @Override public void deleteApplicationCacheFilesAsUser(String a0, int a1, IPackageDataObserver a2) { host.deleteApplicationCacheFilesAsUser(a0, a1, a2); }
    /**
     * Deleting a package, for any user, is requested of host only; plugin is never told.
     */
    @Override public void deletePackage(String a0, IPackageDeleteObserver a1, int a2) { host.deletePackage(a0, a1, a2); }
    @Override public void deletePackageAsUser(String a0, IPackageDeleteObserver a1, int a2, int a3) { host.deletePackageAsUser(a0, a1, a2, a3); }
    @Override public void extendVerificationTimeout(int a0, int a1, long a2) { host.extendVerificationTimeout(a0, a1, a2); }
    @Override public void flushPackageRestrictionsAsUser(int a0) { host.flushPackageRestrictionsAsUser(a0); }
    @Override public void freeStorage(String a0, long a1, IntentSender a2) { host.freeStorage(a0, a1, a2); }
    @Override public void freeStorageAndNotify(String a0, long a1, IPackageDataObserver a2) { host.freeStorageAndNotify(a0, a1, a2); }
    @Override public void getPackageSizeInfoAsUser(String a0, int a1, IPackageStatsObserver a2) { host.getPackageSizeInfoAsUser(a0, a1, a2); }
    /**
     * Runtime grants and revokes change host's records, and getPermissionFlags and
     * updatePermissionFlags also use host, so reads match writes.
     */
    @Override public void grantRuntimePermission(String a0, String a1, UserHandle a2) { host.grantRuntimePermission(a0, a1, a2); }
    @Override public void registerDexModule(String a0, DexModuleRegisterCallback a1) { host.registerDexModule(a0, a1); }
    @Override public void registerMoveCallback(MoveCallback a0, Handler a1) { host.registerMoveCallback(a0, a1); }
    @Override public void removeOnPermissionsChangeListener(OnPermissionsChangedListener a0) { host.removeOnPermissionsChangeListener(a0); }
    @Override public void removePackageFromPreferred(String a0) { host.removePackageFromPreferred(a0); }
    @Override public void removePermission(String a0) { host.removePermission(a0); }
    @Override public void replacePreferredActivity(IntentFilter a0, int a1, ComponentName[] a2, ComponentName a3) { host.replacePreferredActivity(a0, a1, a2, a3); }
    @Override public void revokeRuntimePermission(String a0, String a1, UserHandle a2) { host.revokeRuntimePermission(a0, a1, a2); }
    @Override public void setApplicationCategoryHint(String a0, int a1) { host.setApplicationCategoryHint(a0, a1); }
    @Override public void setApplicationEnabledSetting(String a0, int a1, int a2) { host.setApplicationEnabledSetting(a0, a1, a2); }
    @Override public void setComponentEnabledSetting(ComponentName a0, int a1, int a2) { host.setComponentEnabledSetting(a0, a1, a2); }
    @Override public void setInstallerPackageName(String a0, String a1) { host.setInstallerPackageName(a0, a1); }
    @Override public void setUpdateAvailable(String a0, boolean a1) { host.setUpdateAvailable(a0, a1); }
    @Override public void unregisterMoveCallback(MoveCallback a0) { host.unregisterMoveCallback(a0); }
    @Override public void updateInstantAppCookie(byte[] a0) { host.updateInstantAppCookie(a0); }
    @Override public void updatePermissionFlags(String a0, String a1, int a2, int a3, UserHandle a4) { host.updatePermissionFlags(a0, a1, a2, a3, a4); }
    @Override public void verifyIntentFilter(int a0, int a1, List<String> a2) { host.verifyIntentFilter(a0, a1, a2); }
    /**
     * Install verification calls, like verifyIntentFilter above, reach host with their ids
     * unchanged.
     */
    @Override public void verifyPendingInstall(int a0, int a1) { host.verifyPendingInstall(a0, a1); }
}
