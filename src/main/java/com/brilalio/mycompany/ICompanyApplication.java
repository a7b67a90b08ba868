package com.brilalio.mycompany;

import com.brilalio.mycompany.model.Company;

import java.net.URL;

public interface ICompanyApplication {
	/**
	 * File name passed to the Company as its main data file.
	 */
	String MAIN_DATA_FILENAME = "company_main.xml";
	String ADDRESS_PUSH_REGISTER = "https://app-backend.example/lib/push/push_register_android.php";
	// clave: __companyManager
	// valor: gestor de la descarga de datos de inicialización de la red social
	String KEY_COMPANY_MANAGER = "__companyManager"; 
			
	/**
	 * CompanyApplication throws IllegalStateException when this string is empty.
	 */
	String getAppId();
	
    URL getMainDataURL();
    String getMainDataFilename();
    Company getCompany();
    
	public TrackerHelper getTrackerHelper();
}
