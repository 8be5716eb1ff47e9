/*
 * Starts ACRA crash reporting when the process creates the Application, configured by the
 * ReportsCrashes annotation's form key.
 */
package com.dratatro;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes( formKey = "YOUR_ACRA_FORM_KEY" )
public class DrataTroApplication extends Application {
    @Override
    public void onCreate(){
        super.onCreate();
        ACRA.init( this );
    }
}
