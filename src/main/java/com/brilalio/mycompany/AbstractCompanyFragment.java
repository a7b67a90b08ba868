/*
 * Base fragment that reaches the shared Company through the application and casts its activity and
 * application to the company interfaces.
 */
package com.brilalio.mycompany;

import com.brilalio.NavigationFragment;
import com.brilalio.NudgeFragment;
import com.brilalio.mycompany.model.Company;

public abstract class AbstractCompanyFragment extends NudgeFragment {

	public ICompanyApplication getCompanyApplication() {
		return (ICompanyApplication)getApplication();
	}
	
	public ICompanyActivity getCompanyActivity() {
		return (ICompanyActivity)getActivity();
	}
	
	public Company getCompany() {
		return getCompanyApplication().getCompany();
	}
	
	protected void slideFragment(AbstractCompanyFragment newFragment) {
		// The parent must be a NavigationFragment, otherwise this cast throws ClassCastException.
		NavigationFragment navigator = (NavigationFragment)getParentFragment();
		navigator.pushFragment(newFragment);
    }

}
