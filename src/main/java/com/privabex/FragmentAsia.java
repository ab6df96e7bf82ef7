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
public class FragmentAsia extends FragmentActivity {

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
     * A fragment to display all asia market indexes.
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
            // Entries take the form "symbol,exchange code". The symbols and code passed to
            // getrealtimeQuotes below match these, so add or remove an index in both places.
            listAdapter.addItem("N225,INDX");      //nikkei 225 index japan
            listAdapter.addItem("HSI,INDX");       //hang seng index hong kong
            listAdapter.addItem("SSEC,INDX");      //shanghai composite index
            listAdapter.addItem("BSESN,INDX");     //sensitive 30 index mumbai stock exchange
            listAdapter.addItem("NSEI,INDX");      //nse 50 Index india
            listAdapter.addItem("KS11,INDX");      //kospi korea composite stock price index
            listAdapter.addItem("KLSE,INDX");      //ftse bursa malaysia klci
            listAdapter.addItem("STI,INDX");       //straits times index singapore


            listView= (ListView) rootView.findViewById(R.id.marketlist);
            listView.setAdapter(listAdapter);

            // With no connection no request is made, and the list shows only the entries added
            // above.
            if (NetworkUtils.isInternetAvailable())
                getrealtimeQuotes(new String[]{"N225", "HSI", "SSEC", "BSESN", "NSEI", "KS11", "KLSE", "STI"},"INDX");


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
                    if (NetworkUtils.isInternetAvailable())
                        getrealtimeQuotes(new String[]{"N225", "HSI", "SSEC", "BSESN", "NSEI", "KS11", "KLSE", "STI"},"INDX");
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

        //builds the real-time quote url: first symbol in the path, the others in the s parameter
        //and starts the task that does the server request
        public void getrealtimeQuotes(String[]symbols, String exchangecode)
        {
            // symbols must hold at least one entry because symbols[0] is read unconditionally. For
            // example, {"N225","HSI","SSEC"} with "INDX" builds "&s=HSI.INDX,SSEC.INDX,", and the
            // trim below drops the last comma.
            String strsymbols = "&s=";
            for (int i = 1; i < symbols.length; i ++) {
                strsymbols += symbols[i] + "." + exchangecode + ",";
            }
            // With a single symbol the loop appends nothing, and this leaves just "&s".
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


        //resets asia list view on completion of http request
        protected void resetlistview() {
             listAdapter.notifyDataSetChanged();
        }

    }
}
