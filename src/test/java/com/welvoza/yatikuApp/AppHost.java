package com.welvoza.yatikuApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import io.dcloud.PandoraEntry;
import io.dcloud.common.DHInterface.IWebview;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of Android and of the uni-app runtime around the app under Robolectric: the
 * runtime's page handle, its JS bridge thread, and the launching of each activity the app starts.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The JS each plugin callback handed to the page. */
    public final List<String> js = new CopyOnWriteArrayList<>();
    /** Every activity launched so far, in order. */
    public final List<Activity> launched = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Every service started so far, in order. */
    public final List<Service> services = new ArrayList<>();
    private int toastsSeen;
    private long lastPump = System.currentTimeMillis();

    public AppHost() {
        // Android grants the manifest's normal permissions when the app is installed.
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The device's storage is this machine's disk.
        File disk = new File("/");
        ShadowStatFs.registerStats(disk, blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** The page of a newly started runtime entry activity, which plugin calls are given. */
    public IWebview runtimePage() {
        return webview(Robolectric.buildActivity(PandoraEntry.class).setup().get());
    }

    public IWebview webview(Activity activity) {
        return new IWebview() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public void evalJS(String script) {
                js.add(script);
            }
        };
    }

    /** Runs a plugin call on a thread of its own with a Looper, as the runtime's JS bridge does. */
    public Object bridgeCall(Callable<Object> call) throws Exception {
        FutureTask<Object> task = new FutureTask<>(() -> {
            Looper.prepare();
            return call.call();
        });
        new Thread(task, "js-bridge").start();
        while (!task.isDone()) {
            pump();
            Thread.sleep(20);
        }
        pump();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Runs what is due on the main thread, its clock moved on by the real time passed, launches
     * each activity and service started so far, and destroys each launched activity that finished.
     */
    public void pump() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastPump));
        lastPump = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            launch(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent).onStartCommand(intent, 0, services.size());
        }
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The running instance of the intent's service, created on its first start or bind. */
    private Service service(Intent intent) {
        for (Service service : services) {
            if (service.getClass().getName().equals(intent.getComponent().getClassName())) {
                return service;
            }
        }
        // FileDownloader's service runs in a process of its own, and knows it.
        boolean ownProcess = FileDownloadService.class.isAssignableFrom(type(intent, Service.class));
        ReflectionHelpers.setStaticField(FileDownloadUtils.class, "isDownloaderProcess", ownProcess ? true : null);
        Service service = Robolectric.buildService(type(intent, Service.class), intent).create().get();
        ReflectionHelpers.setStaticField(FileDownloadUtils.class, "isDownloaderProcess", null);
        services.add(service);
        return service;
    }

    /** Stops the services started so far, as Android does when the app goes. */
    public void stopServices() {
        for (Service service : services) {
            service.onDestroy();
        }
    }

    /**
     * Binds FileDownloader's service when it asks for it, as Android would; call it once the app has
     * set FileDownloader up.
     */
    public void hostFileDownloader() {
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service(intent).onBind(intent));
    }

    /** Keeps pumping for that long, while background work (HTTP, downloads) goes on. */
    public void pumpFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            Thread.sleep(20);
        }
    }

    /** Pumps until the condition holds, for at most ten seconds. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        await(10_000, condition);
    }

    public void await(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pump();
            Thread.sleep(20);
        }
    }

    /** The page asks to go to url, as a tap on a link in it does. */
    public void navigate(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
    }

    /** Launches the app from its launcher icon, as the manifest declares it. */
    public Activity launchLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        return launch(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    public Activity launch(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type(intent, Activity.class), intent).setup();
        controllers.add(controller);
        launched.add(controller.get());
        return controller.get();
    }

    private static <T> Class<? extends T> type(Intent intent, Class<T> kind) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            throw new IllegalStateException("implicit intent: " + intent);
        }
        try {
            return Class.forName(component.getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the toasts shown since the last call. */
    public List<String> newToasts() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            texts.add(ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T last(Class<T> type) {
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (type.isInstance(launched.get(i))) {
                return (T) launched.get(i);
            }
        }
        return null;
    }
}
