/*
 * Activity contract for the company update: it is started with beginCompanyUpdate, and its start,
 * failure and end arrive through the callbacks.
 */
package com.brilalio.mycompany;

import com.brilalio.mycompany.model.Company;

public interface ICompanyActivity {
	Company getCompany();
	
	void beginCompanyUpdate(boolean forceMode);
	void onCompanyUpdateBegins();
	void onCompanyUpdateFailed();
	void onCompanyUpdateFinished();
}
