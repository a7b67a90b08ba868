/*
 * Base activity that runs a fixed sequence of overridable setup hooks in onCreate, places at most
 * one current fragment in the container view, and configures the action bar from that fragment,
 * falling back to the activity's own title, icon and secondary flag taken from the intent. Each
 * hook's base version sets a shared flag that onCreate resets and checks, so an override that
 * skips super aborts creation. Menu and key events reach the current fragment first. Launches made
 * through this class mark the new intent as secondary, which later enables the up button and,
 * together with the slide flag, a reverse slide on finish.
 */
package com.brilalio;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brilalio.utils.R;

import org.weltalor.bitmap.LRUBitmapManager;
import org.weltalor.util.Logger;

/**
 *  <p>
 *  Clase abstracta que debe extenderse para crear nuevos activities que utilicen Nudge Fragments.
 *  Un NudgeActivity utiliza una vista "de contenedor" con id "container" y cuenta con una serie
 *  de callbacks para configurar la barra de Titulo. <code>loadInternalFragments()</code> es el método
 *  que debe rellenarse para que el NudgeActivity cargue un fragmento por defecto
 *  </p>
 */
public abstract class NudgeActivity extends SherlockFragmentActivity implements INudgeUserInterface {
    
    /**
     * Intent extra read by configureActivity; the startActivity and startActivityForResult
     * overrides set it to true, while replaceActivity copies the current value unchanged.
     */
    private final static String EXTRA_KEY_SECONDARY = "nudge.secondary";
    /**
     * Intent extra set only by the animated launch helpers; finish plays the reverse slide only
     * when both this extra and the secondary extra were true.
     */
    private final static String EXTRA_KEY_SLIDE = "nudge.slide";

	/**
	 * Tag under which onCreate adds the current fragment to the container.
	 */
	private final static String TAG_CURRENT_FRAGMENT = "nudge.currentFragment";
	private static final String KEY_CURRENT_FRAGMENT_RESTOREINFO = "nudge.currentFragmentInfo";
    
    private boolean isSecondaryActivity;
    private boolean usesSlideAnimation;
    /**
     * Set to true in onResume and to false in onPause; volatile so that a read from another thread
     * sees the latest value.
     */
    private volatile boolean onTop = false;
    private String actionBarTitle;
    /**
     * 0 means no icon; configureActionBarIcon and setIcon both skip it.
     */
    private int actionBarIconRes = 0;

    private NudgeFragment currentFragment;
    
    private boolean destroyed = false;

    public boolean isSecondaryActivity() {
        return isSecondaryActivity;
    }

    public boolean isUsesSlideAnimation() {
        return usesSlideAnimation;
    }

    public boolean isOnTop() {
        return onTop;
    }
    
    @Override
    public String getActionBarTitle() {
        return actionBarTitle;
    }
    
    @Override
    public int getActionBarIconRes() {
        return actionBarIconRes;
    }

    public NudgeFragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(NudgeFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Shared by every setup hook: onCreate clears it before each call and the base hook sets it,
     * so a false value afterwards means an override did not call super.
     */
    private boolean superMethodCalled;
    /**
     * Inicializa la activity y carga las diferentes partes de inicialización
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        // se llama a cada callback de inicialización comprobando que las subclases llaman a super
        superMethodCalled = false;
        onBeforeLoadLayout();
        if(!superMethodCalled) {
            throw new IllegalStateException("super.onBeforeLoadLayout() not called!");
        }
        
        
        // se carga el layout, si se ha especificado uno
        int layoutResource = getLayoutResource();
        // With the default of 0 no layout is set here, but the fragment replace further down still
        // needs a view with id container to exist by then.
        if(layoutResource != 0)
        {
            setContentView(layoutResource);
        }
        
        // Extras are null for an intent that carries none; every hook receives this same Bundle
        // and must handle null.
        Bundle extras = getIntent().getExtras();
        
        superMethodCalled = false;
        configureActivity(extras);
        if(!superMethodCalled) {
            throw new IllegalStateException("super.configureFromIntentExtras() not called!");
        }
        
        superMethodCalled = false;
        loadViewControllers(extras);
        if(!superMethodCalled) {
            throw new IllegalStateException("super.loadViewControllers() not called!");
        }
        
        superMethodCalled = false;
        loadViews(extras);
        if(!superMethodCalled) {
            throw new IllegalStateException("super.loadViews() not called!");
        }
        
        superMethodCalled = false;
        // Controllers and views are loaded before the fragment is chosen, and linking runs after
        // the replace transaction is queued, so linkViewsAndControllers can already read
        // currentFragment.
        currentFragment = loadInternalFragments(savedState, extras);
        if(!superMethodCalled) {
            throw new IllegalStateException("super.loadInternalFragment() not called!");
        }
        // A null result, from no saved info or a failed restore, leaves the container unchanged.
        if(currentFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment, TAG_CURRENT_FRAGMENT).commit();
        }
        
        
        superMethodCalled = false;
        linkViewsAndControllers(extras);
        if(!superMethodCalled) {
            throw new IllegalStateException("super.linkViewsAndControllers() not called!");
        }
        
        // Runs after currentFragment is assigned, so that fragment's home-button settings apply;
        // title and icon fall back to the activity's until the fragment is added, when
        // NudgeFragment.onAttach calls configureActionBar again.
        configureActionBar();
        // se establecen los parametros por defecto
        if (isSecondaryActivity) {
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                actionbar.setHomeButtonEnabled(true);
                actionbar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }
    
    // +--------------------------
    // | Callbacks para el activity
    // +--------------------------
    
    /**
     * Se ejecuta justo en el onCreate, antes de la carga del layout
     */
    protected void onBeforeLoadLayout() {
        superMethodCalled = true;
    }
    
    /**
     * 
     * @return El id del layout si queremos que se cargue por defecto, 0 en otro caso
     */
    @Override
    public int getLayoutResource() {
        return 0;
    }
    
    /**
     * Handle basic options and send the arguments to the current fragment to manage its own options
     * @param item the selected menu item
     * @return true if the item was processed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The current fragment sees the item first; only if it returns false does the home item
        // close this activity, and any other item goes to the superclass.
        boolean processed = false;
        if (currentFragment != null) {
            processed = currentFragment.onOptionsItemSelected(item);
        }
        if (!processed) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    processed = true;
                    break;
                default:
                    processed = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return processed;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same delegation as for menu items: the fragment gets the key first, then the default key
        // handling runs.
        boolean processed = false;
        
        if (currentFragment != null) {
            processed = currentFragment.onKeyDown(keyCode, event);
        }
        if (!processed) {
            processed = super.onKeyDown(keyCode, event);
        }
        
        return processed;
    }

    /**
     * Recupera el fragmento actual a partir del RestoreInfo guardado en el estado
     * con la key KEY_CURRENT_FRAGMENT_RESTOREINFO
     * @param savedState
     * @param extras 
     * @return el fragmento recuperado, o null si no hay ninguno
     */
    protected NudgeFragment loadInternalFragments(Bundle savedState, Bundle extras) {
        superMethodCalled = true;
        NudgeFragment f = null;
        // Only a recreated activity has saved state; on a first launch the base version returns
        // null, which leaves choosing a default fragment to an override.
        if(savedState != null) {
            NudgeFragment.RestoreInfo i = (NudgeFragment.RestoreInfo) savedState.getSerializable(NudgeActivity.KEY_CURRENT_FRAGMENT_RESTOREINFO);
            if(i != null) {
                try {
                    // initialize reuses a fragment already held by the support manager under the
                    // saved tag, or otherwise instantiates the class reflectively; reflection
                    // failures are logged and leave f null.
                    f = i.initialize(this);
                } catch (IllegalAccessException e) {
                    Logger.except(getClass(), e);
                } catch (InstantiationException e) {
                    Logger.except(getClass(), e);
                }
            }
        }
        return f;
    }

    @Override
    protected void onResume() {
        super.onResume();
        onTop = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        onTop = false;
    }
    

    protected void configureActivity(Bundle extras) {
        superMethodCalled = true;
        if(extras != null) {
            // Missing booleans default to false, so an intent that was not launched through this
            // class is treated as a primary activity with no slide animation.
            isSecondaryActivity = extras.getBoolean(EXTRA_KEY_SECONDARY);
            usesSlideAnimation = extras.getBoolean(EXTRA_KEY_SLIDE);
            // A title resource wins over a literal title. With neither present the title becomes
            // an empty string, for example titleRes 0 and no nudge.title gives "", while a null
            // extras Bundle leaves the title null.
            int titleRes = extras.getInt("nudge.titleRes", 0);
            if (titleRes != 0) {
                actionBarTitle = getString(titleRes);
            } else {
                actionBarTitle = extras.getString("nudge.title");
                if (actionBarTitle == null) {
                    actionBarTitle = "";
                }
            }
            // A missing icon extra reads as 0, meaning no icon.
            actionBarIconRes = extras.getInt("nudge.iconRes");
        }
    }
    
    public void configureActionBar() {
        // getSupportActionBar is null when the theme has no action bar; the helpers below call it
        // without checking, so when they are reached from here they rely on this guard.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(actionBarTitleEnabled());
            configureActionBarHomeButton();
            configureActionBarTitle();
            configureActionBarIcon();
        }
    }
    
    protected void configureActionBarHomeButton() {
        boolean showAsUp = false;
        boolean enabled = false;
        if (currentFragment != null) {
            showAsUp = currentFragment.actionBarHomeAsUpButton();
            enabled = currentFragment.actionBarHomeEnabled();
        }
        // Fragment and activity values are combined with OR: the activity's value is consulted
        // only when the fragment's is false. For example, a fragment returning false inside a
        // secondary activity still gets the up arrow.
        if (!showAsUp) {
            showAsUp = actionBarHomeAsUpButton();
        }
        if (!enabled) {
            enabled = actionBarHomeEnabled();
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(showAsUp);
        getSupportActionBar().setHomeButtonEnabled(enabled);
    }
    
    protected boolean actionBarTitleEnabled() {
        return true;
    }
    
    protected void configureActionBarTitle() {
        String title = null;
        // A fragment's title counts only once the fragment is added; any non-null value it holds,
        // including the empty string set from arguments without a title, takes precedence over the
        // activity's.
        if (currentFragment != null && currentFragment.isAdded()) {
            title = currentFragment.getActionBarTitle();
        }
        if (title == null) {
            title = getActionBarTitle();
        }
        // If both titles are null, the current title is left unchanged.
        if (title != null) {
            setTitle(title);
        }
    }
    
    protected void configureActionBarIcon() {
        int iconRes = 0;
        if (currentFragment != null && currentFragment.isAdded()) {
            iconRes = currentFragment.getActionBarIconRes();
        }
        // 0 means unset at each level; when both are 0 the icon is left as it is.
        if (iconRes == 0) {
            iconRes = getActionBarIconRes();
        }
        if (iconRes != 0) {
            setIcon(iconRes);
        }
    }
    
    @Override
    public boolean actionBarHomeAsUpButton() {
        // The base activity shows and enables the home button exactly when it was launched as
        // secondary.
        return isSecondaryActivity;
    }
    
    @Override
    public boolean actionBarHomeEnabled() {
        return isSecondaryActivity;
    }
    
    public void setIcon(int iconRes) {
        if (iconRes != 0) {
            getSupportActionBar().setIcon(iconRes);
        }
    }
    
    @Override
    public NudgeActivity getNudgeActivity() {
        return this;
    }
    
    @Override
    public NudgeApplication getNudgeApplication() {
        // The cast throws ClassCastException unless the application class declared for the app
        // extends NudgeApplication.
        return (NudgeApplication) getApplication();
    }
    
    @Override
    public LRUBitmapManager getBitmapManager() {
        return getNudgeApplication().getBitmapManager();
    }
    
   
    /**
     * Carga las vistas pertinentes
     * @param extras 
     */
    protected void loadViews(Bundle extras) {
        superMethodCalled = true;
    }
    
    /**
     * Carga los controladores de las vistas
     * @param extras los extras obtenidos del intent que cargó esta activity
     */
    protected void loadViewControllers(Bundle extras) {
        superMethodCalled = true;
    }
    
    /**
     * El nudgeActivity asocia las vistas y los controladores de vistas en este callback
     * @param extras los extras obtenidos del intent de esta activity
     */
    protected void linkViewsAndControllers(Bundle extras) {
        superMethodCalled = true;
    }
    
    // +----------------------
    // | Navegacion entre activities
    // +----------------------
    
    public void replaceActivity(Intent intent) {
        // CLEAR_TOP finishes any activities above an existing instance of the target in the task;
        // the current secondary flag is carried over so that the replacement keeps the same
        // up-button behaviour.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_KEY_SECONDARY, isSecondaryActivity());
        // Calls the superclass directly so that this class's startActivityForResult override does
        // not overwrite the copied secondary flag with true; the negative request code means no
        // result comes back, and finish then removes this activity.
        super.startActivityForResult(intent, -1);
        finish();
    }
    
    public void replaceActivity(Class<? extends NudgeActivity> activityClass) {
        Intent intent = new Intent(this, activityClass);
        replaceActivity(intent);
    }
    
    public void replaceActivityWithAnimation(Intent intent, int inAnimationRes, int outAnimationRes) {
        replaceActivity(intent);
        // Called right after the start and finish done by replaceActivity, so these animations
        // replace their default transition.
        overridePendingTransition(inAnimationRes, outAnimationRes);
    }
    
    @Override
    public void startActivity(Intent intent) {
        // Every intent launched through this activity is marked secondary, including those from
        // the Class overloads and from the animation helpers that route here.
        intent.putExtra(EXTRA_KEY_SECONDARY, true);
        super.startActivity(intent);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra(EXTRA_KEY_SECONDARY, true);
        super.startActivityForResult(intent, requestCode);
    }
    
    public void startActivity(Class<? extends NudgeActivity> activityClass) {
        Intent i = new Intent(this, activityClass);
        startActivity(i);
    }
    
    public void startActivityForResult(Class<? extends NudgeActivity> activityClass, int requestCode) {
        Intent i = new Intent(this, activityClass);
        startActivityForResult(i, requestCode);
    }
    
    public void slideActivity(Intent intent) {
        // Slides the new screen in from the right; calling finish on that activity later plays the
        // mirrored pair.
        startActivityWithCustomAnimation(intent, R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    public void slideActivity(Class<? extends NudgeActivity> activityClass) {
        Intent i = new Intent(this, activityClass);
        slideActivity(i);
    }
       
    public void slideActivityForResult(Intent intent, int requestCode) {
        startActivityForResultWithAnimation(intent, requestCode, R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    public void slideActivityForResult(Class<? extends NudgeActivity> activityClass, int requestCode) {
        startActivityForResultWithAnimation(activityClass, requestCode, R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    public void startActivityWithCustomAnimation(Intent intent, int inAnimationRes, int outAnimationRes) {
        // Sets the slide flag even for custom animations, so the launched activity's finish plays
        // the slide-back pair rather than the reverse of these resources.
        intent.putExtra(EXTRA_KEY_SLIDE, true);
        startActivity(intent);
        overridePendingTransition(inAnimationRes, outAnimationRes);
    }
    
    public void startActivityForResultWithAnimation(Intent intent, int requestCode, int inAnimationRes, int outAnimationRes) {
        intent.putExtra(EXTRA_KEY_SLIDE, true);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(inAnimationRes, outAnimationRes);
    }
    
    public void startActivityForResultWithAnimation(Class<? extends NudgeActivity> activityClass, int requestCode, int inAnimationRes, int outAnimationRes) {
        Intent intent = new Intent(this, activityClass);
        startActivityForResultWithAnimation(intent, requestCode, inAnimationRes, outAnimationRes);
    }
    
    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the transition override applies to this activity's
        // exit.
        if (isSecondaryActivity && usesSlideAnimation) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
    
    /*
     * Destroy callbacks
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases subclass resources aggressively before dropping the fragment reference; after
        // that, menu and key events skip fragment delegation.
        freeMemory(true);
        currentFragment = null;
        destroyed = true;
    }
    
    @Override
    public boolean isDestroyed() {
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1); below that level, the
        // flag set in onDestroy answers instead.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? destroyed : super.isDestroyed();
    }    
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        freeMemory(true);
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trim requests free less than onLowMemory: aggressive is false here, but true there and
        // in onDestroy.
        freeMemory(false);
    }
    
    protected void freeMemory(boolean aggressive) {
        // The base version only logs; subclasses override it to drop caches, with aggressive
        // telling them how much to free.
        Logger.info(getClass(), "freeMemory");
    }

}
