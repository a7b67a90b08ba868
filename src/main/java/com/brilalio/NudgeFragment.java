package com.brilalio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.Serializable;

import org.weltalor.bitmap.AbstractBitmapManager;

public abstract class NudgeFragment extends SherlockFragment implements INudgeUserInterface {
    
    /**
     * Fixed at construction and used in the tag. Two instances of the same class built in the same
     * millisecond get the same tag.
     */
    private final long constructionTimeMillis = System.currentTimeMillis();
    
    private transient Application application;
    
    private String actionBarTitle;
    private int actionBarIconRes;
    
    private boolean destroyed = false;
    
    /*
     * INFO & INITIALIZATION
     */
    
    public boolean isDestroyed() { return destroyed; }
    
    public Application getApplication() { return application; }
    
    /**
     * Crea y utiliza una tag lo más única posible. Para aplicaciones en las que:
     * - No se usarán varios fragmentos del mismo tipo
     * - Hay un error por darse el caso de múltiples instancias
     * se puede sobreescribir este método.
     * @return una tag lo más única posible
     */
    protected String generateUniqueTag() {
        // The format is "fragment:<construction millis>:<class name>".
        String name = "fragment:" + constructionTimeMillis + ":" +  getClass().getName();
        return name;
    }
    
    private boolean superMethodCalled;
       
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        application = activity.getApplication();
        
        // getNudgeActivity casts the host to NudgeActivity, so attaching to any other activity
        // type throws ClassCastException.
        getNudgeActivity().configureActionBar();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        getNudgeActivity().configureActionBar();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle arguments = getArguments();
        
        // se establece esta variable para garantizar que este método se llamó en las subclases
        superMethodCalled = false;
        // Arguments are read before controllers are created. Arguments may be null, and overrides
        // must handle that.
        configureFromArguments(arguments);
        if(!superMethodCalled) {
            throw new IllegalStateException("super.configureFromArguments() not called!");
        }
        
        superMethodCalled = false;
        loadViewControllers(arguments);
        if(!superMethodCalled) {
            throw new IllegalStateException("super.loadViewControllers() not called!");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        if(getLayoutResource() != 0) {
            // Inflating with a null root means the layout parameters of the root element are not
            // resolved against the container.
            rootView = inflater.inflate(getLayoutResource(), null);
        } else {
            // The default Fragment implementation returns null, so loadViews and
            // linkViewsAndControllers receive a null rootView.
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }
        
        Bundle arguments = getArguments();
        
        superMethodCalled = false;
        loadViews(rootView, arguments);
        if(!superMethodCalled) {
            throw new IllegalStateException("super.loadViews() not called!");
        }
        
        superMethodCalled = false;
        linkViewsAndControllers(rootView, arguments);
        if(!superMethodCalled) {
            throw new IllegalStateException("super.linkViewsAndControllers() not called!");
        }
        
        return rootView;
    }
    
    
    /**
     * 
     * @return Sobreescribiendo este método y haciendo que no devuelva 0 puede especificarse un layout para el fragmento, que se utilizará
     * para rellenar la vista que devuelve el onCreateView
     */
    @Override
    public int getLayoutResource() { return 0; }
    
    /**
     * @return un RestoreInfo con la información necesaria para volver a crear este fragmento en otro momento
     */
    public RestoreInfo getRestoreInfo() {
        RestoreInfo i = new RestoreInfo();
        
        i.fragmentClass = getClass();
        i.fragmentArguments = getArguments();
        // The tag is null for a fragment added without one. RestoreInfo.initialize then creates a
        // new instance instead of looking one up.
        i.tag = getTag();
        
        return i;
    }
    
    public NavigationFragment getNavigationFragment() {
        // Walks up the parent chain and returns the nearest NavigationFragment ancestor, or null.
        Fragment parent = getParentFragment();
        while(parent != null) {
            if(parent instanceof NavigationFragment) {
                break;
            }
            else
            {
                parent = parent.getParentFragment();
            }
        }
        return (NavigationFragment) parent;
    }
    
    @Override
    public NudgeActivity getNudgeActivity() {
        NudgeActivity activity = (NudgeActivity) getActivity();
        if(activity == null) {
            // When detached from an activity, this falls back to the parent NudgeFragment's
            // activity. The result may still be null.
            Fragment parent = getParentFragment();
            if(parent != null && parent instanceof NudgeFragment) {
                activity = ((NudgeFragment)parent).getNudgeActivity();
            }
        }
        return activity;
    }
    
    @Override
    public AbstractBitmapManager getBitmapManager() {
        return getNudgeApplication().getBitmapManager();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        NudgeActivity activity = getNudgeActivity();
        if (activity != null) activity.configureActionBar();
    }
    
    @Override
    public String getActionBarTitle() {
        return actionBarTitle;
    }
    
    @Override
    public int getActionBarIconRes() {
        return actionBarIconRes;
    }
    
    @Override
    public boolean actionBarHomeAsUpButton() {
        return false;
    }
    
    @Override
    public boolean actionBarHomeEnabled() {
        return false;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
        
    /**
     * Obtiene el título y el icono de la barra de acción a partir de los argumentos del fragmento
     */
    protected void configureFromArguments(Bundle arguments) {
        superMethodCalled = true;
        if(arguments != null) {
            int titleRes = arguments.getInt("nudge.titleRes", 0);
            if (titleRes != 0) {
                actionBarTitle = getString(titleRes);
            } else {
                actionBarTitle = arguments.getString("nudge.title");
                if (actionBarTitle == null) {
                    actionBarTitle = "";
                }
            }
            actionBarIconRes = arguments.getInt("nudge.iconRes");
        }
    }
    
    /**
     * Método a sobreescribir que crea y almacena los nudge controllers asociados al fragmento actual.
     */
    protected void loadViewControllers(Bundle arguments)
    {
        superMethodCalled = true;
    }
    
    /**
     * 
     * Método en el cual se almacena en variables locales las diferentes vistas que implementa el Nudge Fragment y se crean o obtienen los
     * NudgeViewControllers correspondientes
     */ 
    protected void loadViews(View rootView, Bundle arguments) {
        superMethodCalled = true;
    }
    
    /**
     * Método encargado de vincular las diferentes vistas y sus controladores
     */
    protected void linkViewsAndControllers(View rootView, Bundle arguments) {
        superMethodCalled = true;
    }
    
    @Override
    public NudgeApplication getNudgeApplication() {
        // Throws NullPointerException when getNudgeActivity() returns null.
        return (NudgeApplication) getNudgeActivity().getApplication();
    }
    
    
    // +-------------------
    // | Destruccion del fragmento
    // +-------------------
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The destroyed flag is set first, so unloadViewControllers overrides already see
        // isDestroyed() as true.
        destroyed = true;
        superMethodCalled = false;
        unloadViewControllers();
        if(!superMethodCalled) {
            throw new IllegalStateException("super.unloadViewControllers() not called!");
        }
    }
    
    protected void unloadViewControllers() {
        superMethodCalled = true;
    }
    
    /*
     * Memory callbacks
     */
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        freeMemory(true);
    }
    
    /**
     * The base version does nothing. Only onLowMemory calls it, always with aggressive set to
     * true.
     */
    protected void freeMemory(boolean aggressive) {
    }
    
    // +------------
    // | Clases internas
    // +------------
    
    protected static final class RestoreInfo implements Serializable {
        private static final long serialVersionUID = -5778121448691446770L;
        
        Class<? extends NudgeFragment> fragmentClass;
        Bundle fragmentArguments;
        String tag;

        /**
         * Crea el fragmento recuperado con este RestoreInfo
         * @param parentActivity
         * @return el fragmento creado
         * @throws IllegalAccessException
         * @throws java.lang.InstantiationException 
         */
        public NudgeFragment initialize(NudgeActivity parentActivity) throws IllegalAccessException, java.lang.InstantiationException {
            NudgeFragment fr = null;
            // With a tag, this looks up an existing fragment in the activity's manager. When the
            // lookup finds none, or without a tag, newInstance needs a public no-argument
            // constructor, and its exceptions propagate.
            if(tag != null) {
                fr = (NudgeFragment) parentActivity.getSupportFragmentManager().findFragmentByTag(tag);
            }
            if(fr == null) {
                fr = fragmentClass.newInstance();
            }
            if(fragmentArguments != null) {
                // setArguments throws IllegalStateException if the fragment is already active.
                fr.setArguments(fragmentArguments);
            }
            return fr;
        }
    }
}
