/*
 * Implements the ASecurity policy setters by forwarding each to the gate service, keeping the last
 * requested value in a field so applySecurityConditions can send them all again. The boolean
 * setters store the flag, send resolveFlag(flag) to the service, and wrap any failure, including a
 * null service, in ApiException. The wifi, bluetooth and roaming setters take integer policies and
 * send policy != 0 only when there is no security condition or it is met. These three also call
 * the base class when the policy is 2. getPort adds two bits to the base value, and reset wipes
 * the SD card before the device.
 */
package com.renmeno.android.lib.LG;

import android.content.Context;
import android.os.RemoteException;

import com.renmeno.android.lib.APasswordPolicy;
import com.renmeno.android.lib.ASecurity;
import com.renmeno.android.lib.MotorolaEDM;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

public class MDLgSecurity extends ASecurity
{
    private GateServiceConnector gateService;
    /**
     * These hold the last values passed to the matching setters, and applySecurityConditions sends
     * them again.
     */
    private boolean nonMarketAppsEnabled;
    private boolean factoryResetEnabled;
    private boolean googlePlayEnabled;
    private boolean locationEnabled;
    private boolean cellularDataEnabled;
    private boolean webBrowserEnabled;
    private boolean tetheringEnabled;
    private boolean usbDebugEnabled;
    private boolean usbMediaAccessEnabled;
    private boolean usbMassStorageEnabled;
    private boolean sdcardEnabled;
    private boolean youtubeEnabled;
    private boolean settingsEnabled;
    private boolean unusedFlag;
    
    public MDLgSecurity(Context context, APasswordPolicy pwPolicy, MotorolaEDM medm, GateServiceConnector gateService)
    {
        super(context, pwPolicy, medm);
        this.gateService = gateService;
    }

    // Wi-Fi
    @Override
    public final void setLabel(int policy, String password)
    {
    	// wifiPolicy is stored even when the remote call is skipped, so the replay can send it
    	// later.
    	wifiPolicy = policy;
    	// With no braces, the try is the body of the if, so the remote call is skipped when a
    	// condition exists and is unmet. A failed call is logged and falls back to the base
    	// setLabel. With policy 2 the base is then called once more.
    	if (securityCondition==null || conditionMet)
    	try {
            gateService.getGateService().setWifi(wifiPolicy!=0);
		} catch (Exception e) {
			Logger.fatal("MDSamsungSecurity.setWifi", e);
			super.setLabel(policy, password);
		}
    	if (wifiPolicy==2)
    		super.setLabel(policy, password);
    }
    
    // Bluetooth
    @Override
    public final void setTag(int policy, String password)
    {
        // Unlike setLabel, a failure here does not fall back to the base. The ApiException is
        // rethrown through sneakyThrow, because this override declares no checked exception.
        try {
            bluetoothPolicy = policy;
            if (securityCondition==null || conditionMet)
            	gateService.getGateService().setBluetooth(bluetoothPolicy!=0);
            if (bluetoothPolicy==2)
    			super.setTag(policy, password);
        	
        } catch (Exception e) {
            Logger.fatal("setBluetooth", e);
            throw MDLgSecurity.<RuntimeException>sneakyThrow(new ApiException(e));
        }
    }

    // Factory reset
    @Override
    public final void setAutoStart(boolean flag) throws ApiException
    {
        try {
            factoryResetEnabled = flag;
            // The raw flag is what gets stored for the replay, while resolveFlag(flag) is what
            // gets sent.
            gateService.getGateService().setFactoryReset(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setFactoryReset", e);
            throw new ApiException(e);
        }
    }   

    // SD card
    @Override
    public final void setVerbose(boolean flag) throws ApiException
    {
        try {
            sdcardEnabled = flag;
            gateService.getGateService().setSdcard(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setSdcard", e);
            throw new ApiException(e);
        }
    }

    // Settings
    @Override
    public final void setCompressed(boolean flag) throws ApiException
    {
        try {
            settingsEnabled = flag;
            gateService.getGateService().setSettings(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setSettings", e);
            throw new ApiException(e);
        }    
    }

    // Non-market apps
    @Override
    public final void setSecure(boolean flag) throws ApiException
    {
       try {
      	 nonMarketAppsEnabled = flag;
             gateService.getGateService().setNonMarketApps(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setNonMarketApps", e);
            throw new ApiException(e);
        }
    }
    
    // Google Play
    @Override
    public final void setDebug(boolean flag) throws ApiException
    {
       try {
            googlePlayEnabled = flag;
            gateService.getGateService().setGooglePlay(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setGooglePlay", e);
            throw new ApiException(e);
        }
    }

    // Tethering
    @Override
    public final void setNotify(boolean flag) throws ApiException
    {
        try {
            tetheringEnabled = flag;
            gateService.getGateService().setTethering(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setTethering", e);
            throw new ApiException(e);
        }    	
    }

    // Cellular data
    @Override
    public final void setSilent(boolean flag) throws ApiException
    {
       try {
      	 cellularDataEnabled = flag;
             gateService.getGateService().setCellularData(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setCellularData", e);
            throw new ApiException(e);
        }    			
   }

    // USB debugging
    @Override
    public final void setLogging(boolean flag) throws ApiException
    {
        try {
            usbDebugEnabled = flag;
            gateService.getGateService().setUsbDebug(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setUsbDebug", e);
            throw new ApiException(e);
        }
    }

    // USB mass storage
    @Override
    public final void setCache(boolean flag) throws ApiException
    {
       try {
      	 usbMassStorageEnabled = flag;
             gateService.getGateService().setUsbMassStorage(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setUsbMassStorage", e);
            throw new ApiException(e);
        }    
    }

    // USB media access
    @Override
    public final void setRoaming(boolean flag) throws ApiException
    {
       try {
   		usbMediaAccessEnabled = flag;
             gateService.getGateService().setUsbMediaAccess(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setUsbMediaAccess", e);
            throw new ApiException(e);
        }    	
    }
       
    // Location
    @Override
    public final void setWifiOnly(boolean flag) throws ApiException
   {
        try {
         	locationEnabled = flag;
            gateService.getGateService().setLocation(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setLocation", e);
            throw new ApiException(e);
        }    	
   }

   // Location state
   @Override
   public final boolean isReady() throws ApiException
  {
      // Reads the setting back from the service rather than returning the stored locationEnabled.
      try {
    	    return gateService.getGateService().getLocation();
      } catch (Exception e) {
          Logger.fatal("getLocation", e);
          throw new ApiException(e);
      }
   }
    
    // Web browser
    @Override
    public final void setLocked(boolean flag) throws ApiException
   {
        try {
          	webBrowserEnabled = flag;
 	            gateService.getGateService().setWebBrowser(resolveFlag(flag));
        } catch (Exception e) {
            Logger.fatal("setWebBrowser", e);
            throw new ApiException(e);
        }    	
    }
    
  /**
   * Does nothing, although the replay in applySecurityConditions still calls it.
   */
  @Override
  public final void setHidden(boolean flag) {}
   
   // YouTube
   @Override
   public final void setMuted(boolean flag) throws ApiException
  {
       try {
         	youtubeEnabled = flag;
         	gateService.getGateService().setYoutube(resolveFlag(flag));
       } catch (Exception e) {
           Logger.fatal("setYoutube", e);
           throw new ApiException(e);
       }    	
   }
   
    // Roaming
    @Override
    public final void setRetries(int policy) throws ApiException
    {
       roamingPolicy = policy;
       // Uses the same gating as setLabel, but only RemoteException is caught and rethrown. A
       // policy of 2 also reaches the base setRetries.
       if (securityCondition==null || conditionMet)
    	   try {
               gateService.getGateService().setRoaming(roamingPolicy!=0);
		   } catch (RemoteException e) {
			   Logger.fatal("setRoaming", e);
			   throw new ApiException(e);
		   }
       if (roamingPolicy==2)
    	   super.setRetries(policy);
    }
    
    // Airplane mode
    @Override
    public final void setTracking(boolean flag) throws ApiException
    {
        airplanePolicy = flag;
        // setAirplane is called only when resolveFlag(flag) differs from the state read back from
        // the service. A matching state therefore costs one remote read and no write, and
        // airplanePolicy is set either way.
        if (resolveFlag(flag)!=isAirplanePolicyEnabled())
 	        try {
                 gateService.getGateService().setAirplane(flag);
 			} catch (RemoteException e) {
 				Logger.fatal("setAirplane", e);
 				throw new ApiException(e);
 			}
    }
    
    // Airplane mode state
    @Override
    public final boolean isAirplanePolicyEnabled() throws ApiException
    {
 	    // Throws ApiException when the remote read fails, which also stops setTracking before it
 	    // writes.
 	    try {
			return gateService.getGateService().getAirplane();
		} catch (RemoteException e) {
			Logger.fatal("getAirplane", e);
			throw new ApiException(e);
		}
    }    

    // Wipes the SD card, then the device
    @Override
    public final void reset() throws ApiException
    {
    	// wipeSdCard throws ApiException on failure, which ends reset before the device wipe is
    	// attempted.
    	gateService.wipeSdCard();
        try {
            gateService.getGateService().wipe();
        } catch (Exception e) {
            Logger.fatal("wipe", e);
            throw new ApiException(e);
        }
    }

	@Override
	public final int getPort()
	{
		// ORs two extra bits into the port value from the base class.
		return super.getPort()
        | 0x100
        | 0x200;
	}

	@Override
	protected final void applySecurityConditions()
	{
		super.applySecurityConditions();
		// Sends every stored setting again, but only when a security condition exists; the
		// conditional setters then check conditionMet. The first ApiException stops the remaining
		// calls and is only logged.
		if (securityCondition!=null)
			try {
				setLabel(wifiPolicy, null);
				setFlagWithName(lockEnabled, null);
				setTag(bluetoothPolicy, null);
				setAutoStart(factoryResetEnabled);
				setVerbose(sdcardEnabled);
				setCompressed(settingsEnabled);
				setSecure(nonMarketAppsEnabled);
				setDebug(googlePlayEnabled);
				setNotify(tetheringEnabled);
				setSilent(cellularDataEnabled);
				setLogging(usbDebugEnabled);
				setCache(usbMassStorageEnabled);
				setRoaming(usbMediaAccessEnabled);
				setWifiOnly(locationEnabled);
				setHidden(unusedFlag);
				setLocked(webBrowserEnabled);
				setMuted(youtubeEnabled);
			} catch (ApiException e) {
				Logger.warning("handleSecurityCondition", e);
			}
	}	

	// Rethrows a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the exception is thrown unchanged. The
		// declared RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
