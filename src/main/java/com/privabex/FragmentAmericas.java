/*
 * Shows a single fragment that lists nine fixed index symbols for the Americas. When its view is
 * created, and on refresh, the fragment requests real-time quotes for all nine in one call to the
 * external real-time API. The data source stores the JSON, and the list is redrawn only when that
 * storage succeeds.
 */
package com.privabex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.privabex.adapter.MarketAdapter;
import com.privabex.util.HttpHandler;
import com.privabex.util.NetworkUtils;

public class FragmentAmericas extends FragmentActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment is built every time, but it is added only on first creation, because a
        // recreated activity restores its own.
        MarketFragment fragment= new MarketFragment();
        // A recreated activity already holds the restored fragment.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    /**
     * A {@link Fragment} listing real-time quotes of the major indices of the Americas.
     */
    public static class MarketFragment extends Fragment {
        MarketAdapter listAdapter;
    	ListView listView;
    	private PrivaBexDatabaseSource datasource;
    	
        public MarketFragment() {
            // Required empty public constructor
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
        	View view=inflater.inflate(R.layout.fragment_market, container, false);
        	// Needed for onCreateOptionsMenu to be called. That method clears the host's items and
        	// shows only the refresh menu.
        	setHasOptionsMenu(true);
        	datasource = new PrivaBexDatabaseSource(getActivity());
            datasource.openWrite();
            
        	listAdapter = new MarketAdapter(getActivity());
        	// Entries use the "SYMBOL,EXCHANGE" form and must match the symbols passed to
        	// getrealtimeQuotes, which are listed separately below and in the refresh handler.
        	listAdapter.addItem("DJI,INDX");
        	listAdapter.addItem("GSPC,INDX");
        	listAdapter.addItem("IXIC,INDX");
        	listAdapter.addItem("GSPTSE,INDX");
        	listAdapter.addItem("MXX,INDX");
        	listAdapter.addItem("MERV,INDX");
        	listAdapter.addItem("TYX,INDX");
        	listAdapter.addItem("FVX,INDX");
        	listAdapter.addItem("IRX,INDX");
        	
        	listView=(ListView)view.findViewById(R.id.marketlist);
            listView.setAdapter(listAdapter);
            
    		if(NetworkUtils.isInternetAvailable()){
    			getrealtimeQuotes(new String[]{"DJI","GSPC","IXIC","GSPTSE","MXX","MERV","TYX","FVX","IRX"},"INDX");
    		}
    		
        	return view;
        }
        
    	@Override
    	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
            super.onCreateOptionsMenu(menu, inflater);
            menu.clear();
            inflater.inflate(R.menu.refresh_menu, menu);
    	}
    	
    	@Override
    	public boolean onOptionsItemSelected(MenuItem item) {
    		switch (item.getItemId()) {
    		case android.R.id.home:
    			getActivity().onBackPressed();
                return true;
                
    		case R.id.menuRefresh:
        		if(NetworkUtils.isInternetAvailable()){
        			getrealtimeQuotes(new String[]{"DJI","GSPC","IXIC","GSPTSE","MXX","MERV","TYX","FVX","IRX"},"INDX");
        		}
        		return true;
    		
    		default:
    			return super.onOptionsItemSelected(item);
    		}
    	}
    	
    	
         /**
          * The first symbol goes in the URL path and the rest go in a comma-separated "s"
          * parameter. For example, {"DJI","GSPC","IXIC"} with "INDX" builds
          * "&s=GSPC.INDX,IXIC.INDX," and loses the trailing comma, giving
          * ".../real-time/DJI.INDX?...&fmt=json&s=GSPC.INDX,IXIC.INDX". With one symbol, the trim
          * leaves "&s", and an empty array throws at symbolarry[0].
          */
         public void getrealtimeQuotes(String[] symbolarry,String exchangecode){
         	String querystml="&s=";
         	for(int i=1;i<symbolarry.length;i++){
         		querystml+= symbolarry[i] + "."+exchangecode+",";
         	}	
         	querystml=querystml.substring(0, querystml.length()-1);
         	String url="https://eodhistoricaldata.com/api/real-time/"+symbolarry[0]+"."+exchangecode+"?api_token=YOUR_EOD_API_TOKEN&fmt=json"+querystml;
  			new stockquoteDataTask().execute(url);
         }	
 		
        private class stockquoteDataTask extends AsyncTask<String, Void, Integer> {
 			
            @Override
            protected Integer doInBackground(String... dataurl) {
    			int resultcount=0;

    			String url=dataurl[0];
                HttpHandler sh = new HttpHandler();
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(url);
                if (jsonStr != null && jsonStr.length()>0) {
                	if(datasource.jsonarraystockquotes(jsonStr)){
                		resultcount++;
                	}
                	
                }else{
                	return resultcount;
                }
                return resultcount;
            }

            @Override
            protected void onPostExecute(Integer quoteresults) {
                super.onPostExecute(quoteresults);
               // Nothing is redrawn after a failed download or failed storage, so the list keeps
               // its previous quotes.
               if(quoteresults>0){
                    resetlistview();
               }
            }
        }
        
        protected void resetlistview() {
    		listAdapter.notifyDataSetChanged();
    	}
    }
}
