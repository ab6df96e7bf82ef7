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
public class FragmentCurrency extends FragmentActivity {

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
     * A fragment to display all currency pair values.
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
            // Entries take the form "symbol,exchange code". The same 17 symbols go to
            // getrealtimeQuotes below and in the refresh handler, so change all three lists
            // together.
            listAdapter.addItem("EUR,FOREX");   //Euro - US Dollar
            listAdapter.addItem("CNY,FOREX");   //Chinese Yuan - US Dollar
            listAdapter.addItem("MXN,FOREX");   //Mexican Peso - US Dollar
            listAdapter.addItem("CAD,FOREX");   //Canadian Dollar - US Dollar
            listAdapter.addItem("GBP,FOREX");   //Pound Sterling - US Dollar
            listAdapter.addItem("AUD,FOREX");   //Australian Dollar - US Dollar
            listAdapter.addItem("JPY,FOREX");   //Japanese Yen - US Dollar
            listAdapter.addItem("CHF,FOREX");   //Swiss Franc - US Dollar
            listAdapter.addItem("HKD,FOREX");   //Hong Kong Dollar
            listAdapter.addItem("SEK,FOREX");   //Swedish Krona
            listAdapter.addItem("KRW,FOREX");   //South Korean Won
            listAdapter.addItem("INR,FOREX");   //Indian Rupee
            listAdapter.addItem("BRL,FOREX");   //Brazilian Real
            listAdapter.addItem("NZD,FOREX");   //New Zealand Dollar
            listAdapter.addItem("RUB,FOREX");   //Russian Ruble
            listAdapter.addItem("SGD,FOREX");   //Singapore Dollar
            listAdapter.addItem("MYR,FOREX");   //Malaysian Ringgit

            listView= (ListView) rootView.findViewById(R.id.marketlist);
            listView.setAdapter(listAdapter);

            // All 17 symbols go out in one request. With no connection nothing is sent, and the
            // list shows only the entries added above.
            if (NetworkUtils.isInternetAvailable())
                getrealtimeQuotes(new String[]{"EUR", "CNY", "MXN", "CAD", "GBP", "AUD", "JPY", "CHF", "HKD", "SEK", "KRW", "INR", "BRL", "NZD", "RUB", "SGD", "MYR"},"FOREX");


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
                    // With no connection the refresh item is still consumed and nothing happens.
                    if (NetworkUtils.isInternetAvailable())
                        getrealtimeQuotes(new String[]{"EUR", "CNY", "MXN", "CAD", "GBP", "AUD", "JPY", "CHF", "HKD", "SEK", "KRW", "INR", "BRL", "NZD", "RUB", "SGD", "MYR"},"FOREX");
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

        //builds the real-time quote url: first symbol in the path, the others in the s parameter
        //and starts the task that does the server request
        public void getrealtimeQuotes(String[]symbols, String exchangecode)
        {
            // symbols must hold at least one entry. For example, {"EUR","CNY","MXN"} with "FOREX"
            // puts EUR.FOREX in the path and builds "&s=CNY.FOREX,MXN.FOREX," before the trim
            // below drops the last comma.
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


        //resets currency list view on completion of http request
        protected void resetlistview() {
            listAdapter.notifyDataSetChanged();
        }

    }
}
