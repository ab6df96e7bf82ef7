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

/**
 * Hosts a single MarketFragment in the activity's content area, so the activity inflates no layout
 * of its own.
 */
public class FragmentComm extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content. A recreated activity already holds the
        // restored one.
        Fragment f = new MarketFragment();
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, f)
                    .commit();
    }

    /**
     * A fragment to display all commodity values.
     */
    public static class MarketFragment extends Fragment
    {
        ListView listView;
        MarketAdapter listAdapter;
        private PrivaBexDatabaseSource datasource;


        public MarketFragment() {
            // Empty constructor required for fragment subclasses
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_market, container, false);

            // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
            // called.
            this.setHasOptionsMenu(true);

            datasource = new PrivaBexDatabaseSource(this.getActivity());
            // This is opened before any quote task starts because each task writes the parsed
            // response through this datasource from a background thread.
            datasource.openWrite();

            listAdapter = new com.privabex.adapter.MarketAdapter(this.getActivity());
            // Entries take the form "symbol,exchange code". Every symbol here also appears in one
            // of the two arrays passed to getrealtimeQuotes below, and in the refresh handler, so
            // change all three together.
            listAdapter.addItem("GC,COMM");      //Gold futures
            listAdapter.addItem("SI,COMM");      //Silver futures
            listAdapter.addItem("CL,COMM");      //Crude Oil WTI futures
            listAdapter.addItem("BO,COMM");      //Soybean Oil futures
            listAdapter.addItem("BZ,COMM");      //Brent Oil Futures
            listAdapter.addItem("C,COMM");       //Corn futures
            listAdapter.addItem("CC,COMM");      //Cocoa futures
            listAdapter.addItem("CT,COMM");      //Cotton #2 futures
            listAdapter.addItem("DX,COMM");      //US Dollar futures
            listAdapter.addItem("FC,COMM");      //Feeder Cattle futures
            listAdapter.addItem("HG,COMM");      //Copper
            listAdapter.addItem("HO,COMM");      //ULSD futures
            listAdapter.addItem("KC,COMM");      //Coffee Futures
            listAdapter.addItem("LB,COMM");      //Random Length Lumber futures
            listAdapter.addItem("LC,COMM");      //Live Cattle futures
            listAdapter.addItem("LH,COMM");      //Lean Hogs futures
            listAdapter.addItem("NG,COMM");      //Natural Gas futures
            listAdapter.addItem("OJ,COMM");      //FCOJ-A futures
            listAdapter.addItem("PA,COMM");      //Palladium
            listAdapter.addItem("PL,COMM");      //Platinum
            listAdapter.addItem("RB,COMM");      //RBOB Gasoline futures
            listAdapter.addItem("RR,COMM");      //Rough Rice futures
            listAdapter.addItem("S,COMM");
            listAdapter.addItem("SB,COMM");      //Sugar #11 futures
            listAdapter.addItem("SM,COMM");      //Soybean Meal futures
            listAdapter.addItem("W,COMM");       //Wheat futures (US)

            listView= (ListView) rootView.findViewById(R.id.marketlist);
            listView.setAdapter(listAdapter);

            // With no connection no request is made, and the list shows only the entries added
            // above.
            if (NetworkUtils.isInternetAvailable())
            {
                // The 26 symbols go out as two requests of 13, each in its own task. Each task
                // refreshes the list on its own success, so the list may update twice and in
                // either order.
                getrealtimeQuotes(new String[]{"GC","SI","CL","BO","BZ","C","CC","CT","DX","FC","HG","HO","KC"},"COMM");
                getrealtimeQuotes(new String[]{"LB","LC","LH","NG","OJ","PA","PL","RB","RR","S","SB","SM","W"},"COMM");
            }


            return rootView;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu,inflater);
            // Clears items other menus already added, so only the refresh menu's items show.
            menu.clear();
            inflater.inflate(R.menu.refresh_menu, menu);
        }



        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId())
            {
                case android.R.id.home :
                    getActivity().onBackPressed();
                    return true;
                case R.id.menuRefresh :
                    // Refresh repeats the same two requests as on creation. With no connection the
                    // item is still consumed and nothing happens.
                    if (NetworkUtils.isInternetAvailable())
                    {
                        getrealtimeQuotes(new String[]{"GC","SI","CL","BO","BZ","C","CC","CT","DX","FC","HG","HO","KC"},"COMM");
                        getrealtimeQuotes(new String[]{"LB","LC","LH","NG","OJ","PA","PL","RB","RR","S","SB","SM","W"},"COMM");
                    }
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

        //builds the real-time quote url: first symbol in the path, the others in the s parameter
        //and starts the task that does the server request
        public void getrealtimeQuotes(String[]symbols, String exchangecode)
        {
            // symbols must hold at least one entry. For example, {"GC","SI","CL"} with "COMM" puts
            // GC.COMM in the path and builds "&s=SI.COMM,CL.COMM," before the trim below drops the
            // last comma.
            String strsymbols = "&s=";
            for (int i = 1; i < symbols.length; i ++) {
                strsymbols += symbols[i] + "." + exchangecode + ",";
            }
            strsymbols = strsymbols.substring(0, strsymbols.length()-1);

            String stockstringurl = "https://eodhistoricaldata.com/api/real-time/" + symbols[0] + "." + exchangecode + "?api_token=YOUR_API_TOKEN&fmt=json" + strsymbols;
            new stockquoteDataTask().execute(stockstringurl);
        }


        //stockquote data asynctask
        private class stockquoteDataTask extends AsyncTask<String, Void, Integer> {

            @Override
            protected Integer doInBackground(String... params) {
                // Runs off the main thread, where Android forbids network calls.
                HttpHandler sh = new HttpHandler();
                boolean result = false;
                String jsonStr = sh.makeServiceCall(params[0]);
                // A null or empty response skips parsing and yields 0.
                if (jsonStr != null && jsonStr.length() > 0) {
                    // Convert the json string into json array
                    result = datasource.jsonarraystockquotes(jsonStr);
                }
                return result ? 1 : 0;
            }

            @Override
            protected void onPostExecute(Integer status) {
                super.onPostExecute(status);
                // Only a successful parse refreshes the list; otherwise the current rows stay.
                // This runs on the main thread, so touching the adapter here is allowed.
                if (status > 0)
                {
                    resetlistview();
                }
            }
        }


        @Override
        public void onResume() {
            super.onResume();
        }


        //resets commodities list view on completion of http request
        protected void resetlistview() {
            listAdapter.notifyDataSetChanged();
        }
    }
}
