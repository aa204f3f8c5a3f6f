package com.bravotor.parkour;

import android.content.Context;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    This class orchestrates all of the location scans. 
    
    A time interval handler responds when not moving. 
    
    The class is made up of sequentially dependent tasks:
     
    1. Scan GPS for 10 fixes or 15 seconds. Evaluate the result.
    If it is bad wait two minutes and rescan.
    
    2. Scan satellite and Wi-Fi for 12 fixes or 35 seconds. 
    Average the good fixes and send them to the server to search for venues.
    Then wait two minutes and rescan GPS.
    
*/

/**
 *<p> The Android main activity class, inherits from AppCompatActivity. </p>
 *<p> This is a high level class which hands its results to the {@link Parkour} tracker.</p>
 *<p> The class launches basic location services, handles their responses and calls the tracker to process these responses. </p>
 */
public class CoreEngine extends AppCompatActivity {

    /**
     * latestLocation holds the newest scan result, and baselineLocation holds the average sent
     * with the last venue search. Distance checks compare these two.
     */
    private Location latestLocation, baselineLocation;

    // The object that receives interactions from the core class
    private Parkour parkourTracker;
    // The logging object is used to handle logging and debugging messages
    private Logging logger;
    boolean stopped;
    /**
     * Set by every satellite scan. While it is true, a GPS or network result within 40 meters of
     * the baseline waits two minutes and rescans instead of running a satellite scan.
     */
    boolean rescanPending;
    /**
     * Reset to 0 by startSatelliteScan and raised by RetryTimer. At 2 or more, rescanPending is
     * cleared.
     */
    double retryCount; 
    // Scheduler is used to handle sequential execution of time interval handler task.
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    // Location manager objects.  
    private LocationManager networkManager, gpsManager, passiveManager, gpsScanManager, networkScanManager;
    private boolean networkFixPending;       

    private boolean gpsFixComplete;
    private boolean satelliteFixComplete;
    // Dynamic array lists of Location objects to store the GPS, and satellite/wi-fi locations.
    ArrayList<Location> gpsLocations = new ArrayList<Location>();
    ArrayList<Location> satelliteLocations = new ArrayList<Location>();
    ArrayList<Location> wifiLocations = new ArrayList<Location>();	
    /**
     * Counts satellite and Wi-Fi fixes together. The satellite scan stops waiting when this
     * reaches exactly 12.
     */
    private double fixCount;
    // Temporary buffer to store the pending locations
    ArrayList<Location> pendingLocations = new ArrayList<Location>();
    Location lastTrackedLocation;
    Date lastTrackTime;   
    private int intervalSeconds;
    boolean periodicDisabled;
    /**
     * Starts out true. The first passive fix is reported straight away, and after that fixes are
     * buffered and reported by interval.
     */
    Boolean initialFix;
    int initialFixCount;

    // countdown timer object to control rescan wait time
    private CountDownTimer countDownTimer;

    /**
     * {@inheritDoc}
     * {@link LocationListener}
     *
     * <p>Receives GPS location updates from the GPS receiver.</p>
     * <br />Listens for the results from the GPS scan and performs an evaluation on the dataset.
     */
    private LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
    	    gpsLocations.add(location);
    	    // Only the tenth fix triggers evaluation, so the size test below always passes here.
    	    // Later fixes that arrive before the removal takes effect make the size 11 or more and
    	    // skip this block.
    	    if (gpsLocations.size() == 10) {
    	    	gpsFixComplete = true;
    	    	gpsManager.removeUpdates(gpsListener);

    	        // Set validator counters to zero and evaluate scan data.
		        boolean bad = false;
		        double numberNotMoving = 0;
		        double badAccuracy = 0;
		        double lowSatellites = 0;
		        double noBearing = 0;
		        // With fewer than 6 fixes the scan is not evaluated and no retry is scheduled
		        if (gpsLocations.size() >= 6) {
		        	// Calculate the fix rate over the scan time period
		    		Location oldestLoc = gpsLocations.get(0);
		    		Location newestLoc = gpsLocations.get(gpsLocations.size()-1);
		    		long timeDif = newestLoc.getTime() - oldestLoc.getTime();
		    		// Integer division makes this 0 when all fixes fall within one second. The
		    		// division below then yields Infinity, and the fixRate <= 0.6 test fails.
		    		long timeinSecs = timeDif / 1000;
		    		// Example: 10 fixes spread over 15 s give 10 / 15 = 0.67 fixes per second.
		    		double fixRate = (double) gpsLocations.size() / timeinSecs;

		        	for (Location loc : gpsLocations) {
		        		double thisSpeed = loc.getSpeed();
		        		if (thisSpeed < 0.5) {
		        			numberNotMoving++;
		        		}
		        		if (loc.getAccuracy() > 20) {
		        			badAccuracy++;
		        		}
		        		if (loc.getBearing() == 0) {
		        			noBearing++;
		        		}
		        		Bundle bundle = loc.getExtras();
		    	        // A fix without a satellites count counts as one with no satellites.
		    	        int numberSatellites = (bundle != null) ? bundle.getInt("satellites") : 0;
		    	        if (numberSatellites <= 5) {
		    	        	lowSatellites++;
		    	        }
		        		// This compares references, so it is true on the last element. If the same
		        		// object sits earlier in the list, the verdict is also computed there.
		        		if (loc == gpsLocations.get(gpsLocations.size() -1)) {
		        			int trueCount = 0;
		        			if (lowSatellites >= 6) {
		        				trueCount++;
		        			}
		        			if (badAccuracy >= 3) {
		        				trueCount++;
		        			}
		        			if (noBearing >= 3) {
		        				trueCount++;
		        			}
		        			if (fixRate <= 0.6) {
		        				trueCount++;
		        			}

		        			// A scan counts as not bad only when at least 3 fixes are slow and at
		        			// least 3 of the 4 quality flags hold. Otherwise it is bad and a retry
		        			// is scheduled.
		        			if (numberNotMoving >= 3) {
		        				if (trueCount >= 3) {
		        					bad = false;
		        				}
		        				else {
		        					bad = true;
		        				}
		        			}
		        			else {
		        				bad = true;
		        			}
		        		}
		        	}
		        }
		        // If evaluation data is not good (bad) then retry up to two times before assuming that the user is travelling and continuing
		        if (bad) {
					// The two arguments are ignored, because RetryTimer always waits 120 s.
					new RetryTimer(CoreEngine.this, 120000, 1000).start();
		        }
		        else {
		        	evaluateMovement();		        			        			
		        } 	        
   	        } 
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}	    	        	
        public void onProviderDisabled(String provider) {}			      
    };


    /**
     * {@inheritDoc}
     * {@link LocationListener}
     *
     * <p>Receives Satellite/WiFi location updates from either the GPS receiver or the Wi-Fi module. </p>
     * <br />Listens for the results from the satellite or wi-fi scan and performs an evaluation on the dataset.
     */
    private LocationListener satelliteListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Bundle bundle = location.getExtras();
            String bundleText = "";
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    bundleText += key + ": " + value.toString() + "\n";
                }
            }
            // The first 10 characters of the extras text, fewer when it is shorter.
            String label = bundleText.substring(0, Math.min(10, bundleText.length()));
            String lines[] = bundleText.split("\\r?\\n");

            // Validate the result from the GPS scan
            if (label.equalsIgnoreCase("satellites")) {
        	    satelliteLocations.add(location);
        	    fixCount++;
        	    if (satelliteLocations.size() == 10) {
        	    	// At most 10 satellite fixes and 2 Wi-Fi fixes are wanted, which adds up to
        	    	// the 12 checked below.
        	    	gpsScanManager.removeUpdates(satelliteListener);
        	    } 
            }

            else {
                // Validate the result from the Wi-Fi scan
    	        String type = lines[0].replace("networkLocationType: ", "");
    	        if (type.equals("wifi")) {
        	        wifiLocations.add(location);
        	        fixCount++;
        	        if (wifiLocations.size() == 2) {
        	        	networkScanManager.removeUpdates(wifiScanListener);
                    }
                }
            }

            //If the fix count is 12, then average all the GPS scan results (and Wi-Fi scan) if they were not faulty
    	    if (fixCount == 12) {
    	    	satelliteFixComplete = true;
	        	if (satelliteLocations.size() != 0) {
	        		Location badLoc = new Location("");
	                // Only average the locations that look good and disregard any outliers.
	        		for (int i = satelliteLocations.size() - 1; i >= 0; i--) {
		        		Location loc = satelliteLocations.get(i);
		        		// Fixes with accuracy worse than 100 m are dropped before averaging.
		        		if (loc.getAccuracy() > 100) {
		        			satelliteLocations.remove(loc);
		        		}
	        		}
	        	}

		        searchVenues();
                //Average the scans/fixes to calculate the most accurate position and prepare it for server search
	        } 
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}

    };

    // Hands the Wi-Fi fixes of the satellite scan to satelliteListener. removeUpdates ends every
    // provider of a listener, so each provider of the scan has a listener of its own.
    private LocationListener wifiScanListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            satelliteListener.onLocationChanged(location);
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

    // Waits for a single Wi-Fi network fix when the GPS scan delivered no fixes.
    private LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
    	    Bundle bundle = location.getExtras();
    	    String bundleText = "";
    	    if (bundle != null) {
    	    	for (String key : bundle.keySet()) {
    	    		Object value = bundle.get(key);
    	    		bundleText += key + ": " + value.toString() + "\n";
    	        }
    	    }   
    	        
    	    String lines[] = bundleText.split("\\r?\\n");
    	    String type = lines[0].replace("networkLocationType: ", "");
    	    if (type.equals("wifi")) {
        		gpsLocations.add(location);
		        // Clearing this tells the 20 s fallback timer not to start its own satellite scan.
		        networkFixPending = false;
		        networkManager.removeUpdates(networkListener);
		        PKObject cartLoc = new PKObject();
                cartLoc.getCartesian(location);
                Location adjustedLocation = cartLoc.cartToGeo();
		        double distance;
				PKCalcs calcs = new PKCalcs();
				// Calculate the distance of current scan to the baseline(from the last scan)
				if ((baselineLocation != null) && (adjustedLocation != null)) {
				    distance = calcs.calculateDistance(baselineLocation, adjustedLocation);
				}
				else {
				    distance = 0;
				}
				latestLocation = adjustedLocation;
				// Within 40 meters of the baseline while a rescan is pending, wait and scan GPS again.
                // Otherwise register the event as movement and start a satellite scan.
		        if (!(distance > 40) && rescanPending) {
					new ScanFallbackTimer(CoreEngine.this, 120000, 1000).start();
		    	}
                else {
                    if (!stopped) {
                    	startSatelliteScan();
        		    }
                }
            }
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

    /**
     * {@inheritDoc}
     * {@link LocationListener}
     *
     * <p>Received passive location updates from other 3rd party apps.</p>
     */
    private LocationListener passiveListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        	if (initialFix == true) {
        		pendingLocations.add(location);
        		// Because the threshold is 1, the first passive fix alone becomes the initial
        		// tracked location.
        		initialFixCount++;
    	        if (initialFixCount == 1) {
	            	// Make the initial location the averaged location
	            	initialFix = false;
	                Location totalLocation = averageLocation(pendingLocations);
	                pendingLocations.clear();
	                trackLocation(totalLocation);
		            lastTrackTime = new Date();
		            lastTrackedLocation = totalLocation;
    	        }
    	    } 
        	else {
    		    // Check to see if the location reported is good enough
    		    float accuracy = location.getAccuracy();
    		    // Only fixes better than 300 m are buffered.
    		    if (accuracy < 300) {
    			    pendingLocations.add(location);	
                    // Check to see if the interval has passed to report location
    			    Date currentTime = new Date();
    			    // lastTrackTime is set when the initial fix is reported, so it is non-null on
    			    // this path.
    			    long diff = currentTime.getTime() - lastTrackTime.getTime();
    			    long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
    			    // Periodic reporting is off, so the passive listener reports on its own every
    			    // 30 s or more.
    			    if ((periodicDisabled == true) && (seconds >= 30)) {
    			    	// Weed out undesirable location updates and ensure that only updates that fulfill the criteria are averaged.
    				    ArrayList<Location> averageList = new ArrayList<Location>();
    				    Location newestLoc = pendingLocations.get(pendingLocations.size() -1);
    				    PKCalcs calcs = new PKCalcs();
    				    for (Location loc : pendingLocations) {
    					    double distance;
                            if ((newestLoc != null) && (loc != null)) {
        					    distance = calcs.calculateDistance(newestLoc, loc);
        				    }
        				    else {
        					    distance = 0;
        				    }
                            double locTime = newestLoc.getTime() - loc.getTime();
                            // Only fixes within 15 m and 10 s of the newest fix are averaged. The
                            // newest fix always qualifies, so the list is never empty.
                            if ((distance <= 15) && (locTime <= 10000)) {
                                averageList.add(loc);
                            }              		    
                        }		    

    		            Location totalLocation = averageLocation(averageList);
    		            pendingLocations.clear();
		                trackLocation(totalLocation);
		                lastTrackTime = new Date();
		                lastTrackedLocation = totalLocation;
                    }        		
    		    }
    	    }
        }			
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}		  
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        Criteria criteria = new Criteria();    
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        // Registering the location service managers here allows them to start up one time.
        gpsManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);      
    	// These provider names are not used. The scans request the "gps", "network" and "passive"
    	// providers by name.
    	String bestGpsProvider = gpsManager.getBestProvider(criteria, true);
    	gpsScanManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);      
    	String bestGpsScanProvider = gpsScanManager.getBestProvider(criteria, true);	          
    	networkScanManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);      
    	String bestNetworkScanProvider = networkScanManager.getBestProvider(criteria, true);
    	networkManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);      
    	String bestNetworkProvider = networkManager.getBestProvider(criteria, true);	          
    	passiveManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);      
    	String bestPassiveProvider = passiveManager.getBestProvider(criteria, true);

    	fixCount = 0;
        stopped = false;
        rescanPending = false;
        retryCount = 0;
        parkourTracker = new Parkour(); 

        // Fetch the advertising ID in the background
        getAdvertisingID();
        
        // Read the client app name
        Resources resources = getResources();
    	String appName = resources.getText(resources.getIdentifier("app_name","string", getPackageName())).toString();
    	
        periodicDisabled = true;
        intervalSeconds = 35;
        initialFix = true;
        initialFixCount = 0;
        // use the logging facility
        logger = new Logging(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    final void startGpsScan() {
	    gpsFixComplete = false;
    	gpsLocations.clear();
    	// A minimum time of 1 ms and a distance of 0 ask for every fix the provider produces.
    	gpsManager.requestLocationUpdates("gps", 1,	0, gpsListener);
		new CountDownTimer(15000, 1000) {
     	    public void onTick(long millisUntilFinished) {
     	    }
     	    public void onFinish() {
     	    	// gpsFixComplete prevents a second evaluation when the listener already handled 10
     	    	// fixes within the 15 s.
     	    	if ((!stopped) && (gpsFixComplete == false)) {
     	    		// Remove location request from the GPS scan manager
     	    		gpsManager.removeUpdates(gpsListener);

     	    		// We didn't get 10 fixes from the GPS receiver in 15 seconds lets see the quality of results we got.
     	    		// Setup up counter variables which are used to track the results
     	    		boolean bad = false;
     	    		double numberNotMoving = 0;
     	    		double badAccuracy = 0;
     	    		double lowSatellites = 0;
     	    		double noBearing = 0;

     	    		// With fewer than 6 fixes the dataset is not evaluated and no retry is scheduled.
     	    		// Otherwise lets evaluate the dataset.
     	    		if (gpsLocations.size() >= 6) {
     	    			// Calculate the fix rate over the scan time period
     	    			Location oldestLoc = gpsLocations.get(0);
     	    			Location newestLoc = gpsLocations.get(gpsLocations.size()-1);
     	    			long timeDif = newestLoc.getTime() - oldestLoc.getTime();
     	    			// The time between the first and the last fix in whole seconds
     	    			long timeinSecs = timeDif / 1000;
     	    			// The number of fixes per second between the first and the last fix
     	    			double fixRate = (double) gpsLocations.size() / timeinSecs;
     	    			for (Location loc : gpsLocations) {
     	    				double thisSpeed = loc.getSpeed();
     	    				if (thisSpeed < 0.5) {
     	    					numberNotMoving++;
     	    				}
     	    				if (loc.getAccuracy() > 20) {
     	    					badAccuracy++;
     	    				}
     	    				if (loc.getBearing() == 0) {
     	    					noBearing++;
     	    				}

     	        	        // Get the data that is stored in the location object bundle.
     	    				Bundle bundle = loc.getExtras();
     		                // Get the number of satellites tracked from the bundle
     		    	        int numberSatellites = (bundle != null) ? bundle.getInt("satellites") : 0;
     		    	        if (numberSatellites <= 5) {
     		    	        	lowSatellites++;
     		    	        }

     		    	        if (loc == gpsLocations.get(gpsLocations.size() -1)) {
     			        		// After iterating over all fixes of GPS dataset determine if GPS scan is good enough to count as proper data.
     			        		// Count how many of the conditions hold
     			        		int trueCount = 0;
     			        		if (lowSatellites >= 6) {
     			        			trueCount++;
     			        		}
     			        		if (badAccuracy >= 3) {
     			        			trueCount++;
     			        		}
     			        		if (noBearing >= 3) {
     			        			trueCount++;
     			        		}
     			        		if (fixRate <= 0.6) {
     			        			trueCount++;
     			        		}
     			        		if (numberNotMoving >= 3) {
     			        			// If at least three of the conditions hold then the scan is good (not bad)
     			        			// If not then it is a bad scan
     			        			if (trueCount >= 3) {
     			        				bad = false;
     			        			}
     			        			else {
     			        				bad = true;
     			        			}
     			        		}
     			        		else {
     			        			bad = true;
     			        		}
     			        	}
     		    	    }
     	    		}
     	    		// If evaluation data is not good (bad) then retry up to two times before assuming that the user is travelling and continuing
     	    		if (bad) {
     	    			// No field holds this timer, so changeInterval cannot cancel it.
     	    			new RetryTimer(CoreEngine.this, 120000, 1000).start();
     	    		}
     	    		else {
     	    		    evaluateMovement();
     	    		}
     	    	}
     	    }
    	}.start();
    }

    /**
     * <p>Compares the result of the GPS scan with the baseline location.</p>
     * <br />Depending on the distance travelled either a GPS rescan is scheduled or a satellite scan is started.
     */
    private void evaluateMovement() {
    	// If there's no baseline for average distance change go ahead and start a satellite scan
    	if (baselineLocation ==	null) {
    		startSatelliteScan();
    	}
    	else {
          	// An empty GPS result falls back to one Wi-Fi network fix. If none arrives within 20
          	// s, a satellite scan starts anyway.
          	if (gpsLocations.size() == 0) {
    			networkManager.requestLocationUpdates("network", 1,	0, networkListener);
    			networkFixPending = true;
        		new CountDownTimer(20000, 1000) {
         	     public void onTick(long millisUntilFinished) {
         	      }

         	      public void onFinish() {
         	    	  if ((!stopped) && networkFixPending) {
         	    		  networkManager.removeUpdates(networkListener);
         	    		  startSatelliteScan();
         	    	  }
         	      }
         	   }.start();
         	   
    		}
    		else {
    	        // Average all the buffered GPS fixes together
    			Location averageLoc = averageLocation(gpsLocations);
		        double distance;
		        PKCalcs calcs = new PKCalcs();
		        // Calculate the distance travelled between the current location and previous baseline location
	            if ((baselineLocation != null) && (averageLoc != null)) {
	            	distance = calcs.calculateDistance(baselineLocation, averageLoc);
    	        }
	            else {
	            	distance = 0;
	            }
	            latestLocation = averageLoc;
			    if (!(distance > 40) && rescanPending) {
			    	 // This timer is local and is not cancelled by stopLocationTracking. It relies
			    	 // on the stopped check.
			    	 new CountDownTimer(120000, 1000) {
			    	     public void onTick(long millisUntilFinished) {
		
			    	     }		
			    	     public void onFinish() {
	                		   if (!stopped) {
	                		       startGpsScan();
	                		   }
			    	     }
			    	  }.start();
			    }	
	            // Start a scan of satellite and/or wi-fi scan for location accuracy
	            else {
			        startSatelliteScan();
	            }
    		} 
    	}
    }

    /**
     * <p>A method to start a satellite or wi-fi scan</p>
     *
     * <br />A 35 second timer is started which waits for fixes from the GPS receiver and the Wi-Fi module.
     * If fixes reach 12 then the information is processed right away, otherwise when the timer finishes.
     */
    private void startSatelliteScan() {	
    	satelliteFixComplete = false;
    	// Setting this here means the next GPS result near the baseline defers instead of scanning
    	// again.
    	rescanPending = true;
    	retryCount = 0;
    	fixCount = 0;
    	satelliteLocations.clear();
    	wifiLocations.clear();
    	// Request location updates from the satellite or wi-fi scan managers
    	gpsScanManager.requestLocationUpdates("gps", 1, 0, satelliteListener);	
		networkScanManager.requestLocationUpdates("network", 1,	0, wifiScanListener);
    	new CountDownTimer(35000, 1000) {	
      	    public void onTick(long millisUntilFinished) {
      	    }
      	    public void onFinish() {
      	    	// Runs only when fewer than 12 fixes came in within 35 s. Otherwise the listener
      	    	// has already called searchVenues.
      	    	if ((!stopped) && (satelliteFixComplete == false)) {
      	    		// We didn't reach the 12 fixes from the GPS receiver in 35 secs lets process the data.
      	    		// Remove location updates to avoid further requests.
                    gpsScanManager.removeUpdates(satelliteListener);
      	    		networkScanManager.removeUpdates(wifiScanListener);

      				Location badLoc = new Location("");
                    // Average the locations that look good and disregard any outliers.
      				for (int i = satelliteLocations.size() - 1; i >= 0; i--) {
      	        		Location loc = satelliteLocations.get(i);
      	        		if (loc.getAccuracy() > 100) {
      	        			satelliteLocations.remove(loc);
      	        		}
      				}

      		        searchVenues();
    			}
      	    }
    	}.start();
    }

    /**
     * <p>Search for potential venues within the locale</p>
     */
    private void searchVenues() {

    	// Wi-Fi and satellite fixes are merged into wifiLocations. When both lists are empty, no
    	// search is made and the baseline is kept, but the 2-minute rescan is still scheduled.
    	if (!satelliteLocations.isEmpty() || !wifiLocations.isEmpty()) {
    		wifiLocations.addAll(satelliteLocations);   	       
	    	Location averageLoc = averageLocation(wifiLocations);
            // Set the current location as the baseline location for future distance calculation
	    	baselineLocation = averageLoc;		    	    		    	    
	        new VenueSearchTask(CoreEngine.this, averageLoc).start();
    	}

		// This always schedules the next GPS scan two minutes after the venue search step.
		new CountDownTimer(120000, 1000) {
     	    public void onTick(long millisUntilFinished) {

     	    }
     	    public void onFinish() {
     	    	if (!stopped) {
     	    		startGpsScan();
     	    	}
     	    }
    	}.start();

    }

    /**
     * Reads one byte at a time until end of stream. On an IOException it returns the empty string.
     */
    static String readStream(InputStream is) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i = is.read();
            while(i != -1) {
                bo.write(i);
                i = is.read();
            }
            // Decodes the bytes with the platform default charset.
            return bo.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * <p>Averages all the incoming locations into a single location.</p>
     * <br />The method converts the locations to cartesian coordinates, averages the resulting
     * cartesian coordinates and returns the averaged cartesian as a location.
     *
     * @param locations ArrayList of all the locations which need to be analyzed.
     */
    private Location averageLocation(ArrayList<Location> locations) {
        Location averageLocation = new Location("");
        PKObject averageCart = new PKObject();
        double totalX = 0;
        double totalY = 0;
        double totalZ = 0;
        // Pick a representative location to copy accuracy, altitude, bearing and speed from
        Location importantLoc = pickBestLocation(locations);

        for (int i = 0; i < locations.size(); i++) {
            Location loc = locations.get(i);
            PKObject cartLoc = new PKObject();
            cartLoc.getCartesian(loc);
            totalX = totalX + cartLoc.pX;
            totalY = totalY + cartLoc.pY;
            totalZ = totalZ + cartLoc.pZ;

            // The average is computed after the last element is added.
            if (i == locations.size() -1 ) {
    	        averageCart.setpX(totalX / locations.size());
    	        averageCart.setpY(totalY / locations.size());
    	        averageCart.setpZ(totalZ / locations.size());     
    	        averageLocation = averageCart.cartToGeo();
    	        // Update the average location with the other most important fields
    	        averageLocation.setAccuracy(importantLoc.getAccuracy());
    	        averageLocation.setAltitude(importantLoc.getAltitude());
    	        averageLocation.setBearing(importantLoc.getBearing());
    	        averageLocation.setSpeed(importantLoc.getSpeed());
    	        break;
            }
        }
       	// A location built with an empty provider, with no fields set.
       	return averageLocation;
    }

    /**
     * <p>Starts location request from Android location management service and schedules repeating location updates.</p>
     * <br />The updates can be stopped by changing the interval.
     */
    public void startLocationTracking() {
    	// The repeating task runs only when a non-zero interval was set before tracking starts.
    	if (periodicDisabled == false) {
            // The task will update the location according to the user given interval
            TrackingTask task = new TrackingTask();
            if (scheduler.isShutdown()) {
                scheduler = new ScheduledThreadPoolExecutor(1);
            }
            // An initial delay of 0 runs the first report at once. The task runs on the main
            // thread, where the passive listener buffers the fixes.
            scheduler.scheduleAtFixedRate(() -> runOnUiThread(task), 0, intervalSeconds, TimeUnit.SECONDS);
        }
    	// Start a passive listener which updates itself with location information that is derived from other apps.
        passiveManager.requestLocationUpdates("passive", 1, 0, passiveListener);	    	
        stopped = false;
        // Calling this (startGpsScan) here enables the ability to start timed scans after a pause
        startGpsScan();      
    }

    /**
     * <p>Stops location tracking</p>
     * <br />Stops all listeners and scanners.  
     */
    public void stopLocationTracking() {
    	stopped = true;
    	gpsManager.removeUpdates(gpsListener);
    	networkManager.removeUpdates(networkListener);	    	
    	gpsScanManager.removeUpdates(satelliteListener);
    	networkScanManager.removeUpdates(wifiScanListener);
    	passiveManager.removeUpdates(passiveListener);	    	
    	scheduler.shutdownNow();	    	
    }

    /**
     * <p> Sends the user's location update to the {@link Parkour} tracker.</p>
     * @param trackedLoc the user's latest updated location
     */
    public void trackLocation(Location trackedLoc) {
    	// Invoking the tracker to track the current location
    	parkourTracker.TrackPosition(trackedLoc, classifySpeed(trackedLoc), classifyEnvironment(trackedLoc));   	    	   	
    }

    /**
     * <p> Picks the closest venue from the search result and sends it to the {@link Parkour} tracker. </p>
     * @param venues JSON array of venues returned by the venue search
     * @param location The location the venues were searched for
     */
    public void newVenue(String venues, Location location) throws JSONException {
                JSONArray rawVenues = new JSONArray(venues);
    	        // Throws JSONException on an empty array. The search asks for at most 7 venues.
    	        JSONObject closestVenue = rawVenues.getJSONObject(0);
				double smallestDis;
				double smallestRad;

				for (int k = 1; k < rawVenues.length(); k++) {
    		    	// Compare distance of all available venues and check in only with the venue that is the closest
    		    	JSONObject nextVenue = rawVenues.getJSONObject(k);
    		        double nextVenueDis = nextVenue.getDouble("distance");
    		    	smallestDis = closestVenue.getDouble("distance");	
    		        if (nextVenueDis < smallestDis) {
		    	        closestVenue = nextVenue;	
		            }   		        
				}
				smallestDis = closestVenue.getDouble("distance");
				smallestRad = closestVenue.getDouble("radius");
				logger.location = baselineLocation;
				logger.lastOutLocation = latestLocation;
				String speed = classifySpeed(location);
				String environment = classifyEnvironment(location);
				logger.loggingSystem(closestVenue, speed, environment);
				// Check in with a venue if it is within 25 meters
				// or within the venue's own radius
				if (smallestDis <= 25) {
					parkourTracker.TrackVenue(closestVenue, location);
				}
				else if (smallestRad >= smallestDis) {
					parkourTracker.TrackVenue(closestVenue, location);
				}
    }

    /**
     * <p>Fetches the advertising ID in the background.</p>
     */
    private void getAdvertisingID() {
    	AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
    	    @Override
    	    protected String doInBackground(Void... params) {
    	    	AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    	        // Stays null when Play Services is unavailable or the lookup fails. The result is
    	        // not stored.
    	        String advertId = null;
    	        try{
    	            advertId = idInfo.getId();
    	        } catch (NullPointerException e) {
    	            e.printStackTrace();
    	        }
    	        return advertId;
    	    }
    	};		    	
    	task.execute();		    	
    }

    /**
     * <p>Users can set the desired reporting frequency</p>
     * @param anInterval reporting interval in seconds; 0 disables the periodic reporting.
     */
    public void changeInterval(int anInterval) {
    	// Zero turns the periodic reports off and stops the scheduler.
    	if (anInterval == 0) {
    		periodicDisabled = true;
    		if (countDownTimer != null) {
    			countDownTimer.cancel();
    		}
    		countDownTimer = null;
        	scheduler.shutdownNow();
        }
    	else {
    		periodicDisabled = false;
            // Takes effect only on the next startLocationTracking call, since a running schedule
            // keeps its period.
            intervalSeconds = anInterval;
    	}
    }

    /**
     * <p>Classifies the user's activity as not moving, walking, running, cycling, flying or driving.</p>
     * <br /> The classification is based on a predetermined speed baseline.
     * @param location The user's latest location update
     *
     * @return The function returns a string according to the activity.
     */
    private static String classifySpeed(Location location) {
	    double speed = location.getSpeed();
 	    // Speeds are in meters per second, and the bands are checked in ascending order.
 	    if (speed < 0.2) {
	        return "pkNotMoving";
	    }
        if (speed < 1.6) {
	        return "pkWalking";
	    }   
	    if (speed < 3.5) {
	        return "pkRunning";
	    }
        if (speed < 8) {
 	        return "pkCycling";
        }	
        // Any speed of 8 or more is caught here or by the next check, so the final return is
        // reached only for NaN.
        if (speed > 195) {
	        return "pkFlying";
	    }
	    if (speed > 7.9) {
            return "pkDriving";
        }
        return "pkNotMoving";
    }
    
    /**
     * <p>Classifies the user's environment as either indoors or outdoors.</p>
     * <br /> The classification is based on a predetermined speed and location accuracy baseline.
     * @param location The user's latest location update
     *
     * @return The function returns a string according to the environment.
     */
    private static String classifyEnvironment(Location location) {
        // Movement faster than 0.2 m/s means outdoors. Otherwise a nonzero bearing alone decides.
        if (location.getSpeed() > 0.2) {
	    	return "pkOutdoors";
	    } 
	    if ((location.getAccuracy() < 10) && (location.getAccuracy() > 0) && (location.getBearing() != 0)) {
	    	return "pkOutdoors";
	    }
	    if (location.getBearing() != 0) {
	    	return "pkOutdoors";
	    }
	    else {
	    	return "pkIndoors";
	    }
    }
    
    /**
     * <p>Iterate over the provided location object in order to choose the best location.</p>
     * <br /> If there are no satellite fixes in the provided location list (given by a Wi-Fi scan) then choose the most recent timestamp.
     * <br /> If there are satellite locations then choose the one with best accuracy and return that.
     *
     * @param locations The user's locations
     *
     * @return The picked location
     */
    private static Location pickBestLocation(ArrayList<Location> locations) {
    	// Starts from the first element and keeps the latest timestamp. Throws on an empty list.
    	Location bestLoc = locations.get(0);
    	Bundle bundle;
	    double numberSatelliteFixes = 0;
    	ArrayList<Location> potentialLocations = new ArrayList<Location>();
    	for (int j = 0; j < locations.size(); j++) {
    	    Location thisLoc = locations.get(j);
    	    // Obtain the meta data from the location object.
    	    bundle = thisLoc.getExtras();
    	    String bundleText = "";
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    bundleText += key + ": " + value.toString() + "\n";
                }
            }
            String label = bundleText.substring(0, Math.min(10, bundleText.length()));
            // Store the satellite location and increment the counter.
    	    if (label.equalsIgnoreCase("satellites")) {
    	    	numberSatelliteFixes++;
    	    	potentialLocations.add(thisLoc);
    	    }
            // Keep track of the most recent location.
            if (thisLoc.getTime() > bestLoc.getTime()) {
            	bestLoc = thisLoc;
            }
            
            if (j == locations.size()-1) {
            	
            	// Without satellite fixes, the most recent location is used. Otherwise the
            	// satellite fix with the smallest accuracy value is used.
            	if (numberSatelliteFixes == 0) {
            		return bestLoc;
        	    }
                // A satellite location was found. Choose the most accurate one.
        	    else if (numberSatelliteFixes > 0) {
        	    	// We may have many potential satellite based locations.  
        	    	//Select the best potential location based on its accuracy and return.
        	    	Location mostAccurateLoc = potentialLocations.get(0);
        	    	for (int k = 0; k < potentialLocations.size(); k++) {
        	    		Location loc = potentialLocations.get(k);
		        		if (loc.getAccuracy() < mostAccurateLoc.getAccuracy()) {
		        			mostAccurateLoc = loc;
		        		}
		        		if (k == potentialLocations.size() -1) {
		        			return mostAccurateLoc;
		        		}
		        	} 
	        	}
            }
      
        }	
        // Reached only when the list loop ends without returning, which cannot happen for a
        // non-empty list.
        return null;
    }
    

    /**
     * <p>An inner class which is executed by a scheduler in order to obtain repeating location updates.</p>
     * <br /> The task performs an averaging operation over a set of locations provided by a listener in order to achieve a better level of accuracy.
     */
    final class TrackingTask implements Runnable {
        private CoreEngine engine;

        TrackingTask() {
            engine = CoreEngine.this;
        }

        @Override
        public void run() {
	    	// If it's not the initial fix then we can start timing the intervals between each update
	    	if (engine.initialFix == false) {
		    	// Check to see if there are any pending locations to update
		    	if (engine.pendingLocations.isEmpty()) {
		            // If nothing is pending report the last tracked location again
		    		engine.trackLocation(engine.lastTrackedLocation);
		    		engine.lastTrackTime = new Date();
		    	} 
		    	else { 
		    	    // If there are pending locations then make an average and report it
		    	    // Weed out undesirable location updates and ensure that only updates that fulfill the criteria are averaged.
			        ArrayList<Location> averageList = new ArrayList<Location>();
			        // Reads the outer field, which is the same list as engine.pendingLocations.
			        Location newestLoc = pendingLocations.get(pendingLocations.size() -1);
			        PKCalcs calcs = new PKCalcs();
   		            // If all parameters are satisfied then the location is related to the same causal event and can be averaged.
   			        for (Location loc : pendingLocations) {
   				        double distance;
                        if ((newestLoc != null) && (loc != null)) {
    					    distance = calcs.calculateDistance(newestLoc, loc);
    				    }
    				    else {
    					    distance = 0;
    				    }
                        double locTime = newestLoc.getTime() - loc.getTime();
                        if ((distance <= 15) && (locTime <= 10000)) {
                            averageList.add(loc);
                        }              		    
                    }

    	            Location totalLocation = averageLocation(averageList);	    	            
			        engine.pendingLocations.clear();
			        engine.trackLocation(totalLocation);	    	 
	    	 	    engine.lastTrackTime = new Date();
	    	 	    engine.lastTrackedLocation = totalLocation;
		    	}	
	    	}
        } 
    }
}
