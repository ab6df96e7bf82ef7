/*
 * Shows a list of cryptocurrency pairs quoted in US dollars and fills it with real-time prices.
 * The activity hosts one MarketFragment. The fragment seeds its adapter with "symbol,exchange"
 * strings and, when a connection is available, builds request URLs and starts background tasks
 * that download JSON and pass it to the database source. When a task reports success, the adapter
 * is told its data changed so the ListView redraws. The refresh menu item sends the same requests
 * again.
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

public class FragmentCrypto extends FragmentActivity {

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
     * A fragment to display all cryptocurrency values.
     */
    public static class MarketFragment extends Fragment
    {
        ListView listView;
        MarketAdapter listAdapter;
        /**
         * Opened for writing in onCreateView and used by the background task, so it has to exist
         * before any quote request starts.
         */
        private PrivaBexDatabaseSource datasource;


        public MarketFragment() {
            // Empty constructor required for fragment subclasses
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_market, container, false);

            // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for
            // this fragment, so the refresh item would not appear.
            this.setHasOptionsMenu(true);

            datasource = new PrivaBexDatabaseSource(this.getActivity());
            datasource.openWrite();

            // Each entry has the form "symbol,exchange". The 21 codes here, with exchange CC, are
            // the same ones requested from the server below.
            listAdapter = new com.privabex.adapter.MarketAdapter(this.getActivity());
            listAdapter.addItem("BTC-USD,CC");      //Bitcoin
            listAdapter.addItem("BCH-USD,CC");      //Bitcoin Cash
            listAdapter.addItem("BNB-USD,CC");      //Binance Coin
            listAdapter.addItem("BTG-USD,CC");      //Bitcoin Gold
            listAdapter.addItem("DASH-USD,CC");     //Dash
            listAdapter.addItem("EOS-USD,CC");      //EOS.IO
            listAdapter.addItem("ETC-USD,CC");      //Ethereum Classic
            listAdapter.addItem("ETH-USD,CC");      //Ethereum
            listAdapter.addItem("ETP-USD,CC");      //Metaverse
            listAdapter.addItem("LTC-USD,CC");      //Litecoin
            listAdapter.addItem("MGO-USD,CC");      //Mobile Go
            listAdapter.addItem("NEO-USD,CC");      //Neo
            listAdapter.addItem("OMG-USD,CC");      //OMG Network
            listAdapter.addItem("REP-USD,CC");      //Augur
            listAdapter.addItem("TRX-USD,CC");      //TRON
            listAdapter.addItem("USDT-USD,CC");     //Tether
            listAdapter.addItem("XLM-USD,CC");      //Stellar
            listAdapter.addItem("XMR-USD,CC");      //Monero
            listAdapter.addItem("XRP-USD,CC");      //Ripple
            listAdapter.addItem("ZEC-USD,CC");      //Zcash
            listAdapter.addItem("ADA-USD,CC");      //Cardano

            listView= (ListView) rootView.findViewById(R.id.marketlist);
            listView.setAdapter(listAdapter);

            // Without a connection no request is made, and the rows stay as the adapter built
            // them.
            if (NetworkUtils.isInternetAvailable())
            {
                // The 21 symbols go out as two requests of 10 and 11. Each request starts its own
                // task, and each success refreshes the list on its own, so one half can update
                // before the other.
                getrealtimeQuotes(new String[]{"BTC-USD", "BCH-USD", "BNB-USD", "BTG-USD", "DASH-USD", "EOS-USD", "ETC-USD", "ETH-USD", "ETP-USD", "LTC-USD"},"CC");
                getrealtimeQuotes(new String[]{"MGO-USD", "NEO-USD", "OMG-USD", "REP-USD", "TRX-USD", "USDT-USD", "XLM-USD", "XMR-USD", "XRP-USD", "ZEC-USD", "ADA-USD"},"CC");
            }


            return rootView;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu,inflater);
            // Clearing first removes any items already in the menu, so only the refresh menu
            // remains.
            menu.clear();
            inflater.inflate(R.menu.refresh_menu, menu);
        }



        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId())
            {
                case android.R.id.home :
                    // The Up button behaves like Back.
                    getActivity().onBackPressed();
                    return true;
                case R.id.menuRefresh :
                    if (NetworkUtils.isInternetAvailable())
                    {
                        // Refresh sends the same two requests as the first load.
                        getrealtimeQuotes(new String[]{"BTC-USD", "BCH-USD", "BNB-USD", "BTG-USD", "DASH-USD", "EOS-USD", "ETC-USD", "ETH-USD", "ETP-USD", "LTC-USD"},"CC");
                        getrealtimeQuotes(new String[]{"MGO-USD", "NEO-USD", "OMG-USD", "REP-USD", "TRX-USD", "USDT-USD", "XLM-USD", "XMR-USD", "XRP-USD", "ZEC-USD", "ADA-USD"},"CC");
                    }
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

        //builds the real-time quote url: first symbol in the path, the others in the s parameter
        //and starts the task that does the server request
        public void getrealtimeQuotes(String[]symbols, String exchangecode)
        {
            // symbols must hold at least one entry because symbols[0] is read below. For example,
            // with {"BTC-USD","BCH-USD"} and "CC", the loop builds "&s=BCH-USD.CC,".
            String strsymbols = "&s=";
            for (int i = 1; i < symbols.length; i ++) {
                strsymbols += symbols[i] + "." + exchangecode + ",";
            }
            // Drops the trailing comma, so "&s=BCH-USD.CC," becomes "&s=BCH-USD.CC".
            strsymbols = strsymbols.substring(0, strsymbols.length()-1);

            String stockstringurl = "https://eodhistoricaldata.com/api/real-time/" + symbols[0] + "." + exchangecode + "?api_token=YOUR_API_TOKEN&fmt=json" + strsymbols;
            // A new task is created on every call because an AsyncTask instance can be executed
            // only once.
            new stockquoteDataTask().execute(stockstringurl);
        }


        //stockquote data asynctask
        private class stockquoteDataTask extends AsyncTask<String, Void, Integer> {

            @Override
            protected Integer doInBackground(String... params) {
                HttpHandler sh = new HttpHandler();
                boolean result = false;
                // Runs off the UI thread. A null or empty body leaves result false and skips
                // parsing.
                String jsonStr = sh.makeServiceCall(params[0]);
                if (jsonStr != null && jsonStr.length() > 0) {
                    // Convert the json string into json array
                    result = datasource.jsonarraystockquotes(jsonStr);
                }
                // Returns 1 only when the datasource reports that it handled the JSON, and 0
                // otherwise.
                return result ? 1 : 0;
            }

            @Override
            protected void onPostExecute(Integer status) {
                super.onPostExecute(status);
                // onPostExecute runs on the UI thread, so the adapter can be notified here. A
                // status of 0 leaves the list unchanged.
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


        //resets cryptocurrency list view on completion of http request
        protected void resetlistview() {
            // Makes the ListView re-bind its rows from the adapter.
            listAdapter.notifyDataSetChanged();
        }

    }
}
