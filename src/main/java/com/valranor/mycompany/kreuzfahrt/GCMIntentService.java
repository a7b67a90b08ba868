/*
 * Binds the shared push-message intent service to this app's package.
 */
package com.valranor.mycompany.kreuzfahrt;

import com.brilalio.mycompany.BaseGCMIntentService;

public class GCMIntentService 
    extends BaseGCMIntentService
{
    
}
