/*
 * Tab that lists the common files. Whenever it resumes or its tab is shown, it clears the list and
 * posts a request with wizard_type "isef_common" plus the student id, region id and token read
 * from preferences. Gson turns the reply's "IsefFiles" array into FileInfo rows for a
 * RecyclerView. Upload clicks from the adapter go to BaseFragment through
 * setOnFileUploadListner(this). mLoading is updated by the web service's setLoading callback and
 * blocks a new automatic load while one is running. Parse and network failures show a refresh bar,
 * and tapping it retries. onActivityCreated must run before any load, because every load uses the
 * adapter it builds.
 */
package com.calrorex.stemwizard.appFragmnet;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calrorex.stemwizard.HomeTabActivity;
import com.calrorex.stemwizard.R;
import com.calrorex.stemwizard.appAdapter.FileInfoListAdapterTeam;
import com.calrorex.stemwizard.appInterface.ServerResponse;
import com.calrorex.stemwizard.dao.FileInfo;
import com.calrorex.stemwizard.utility.PreferenceUtility;
import com.calrorex.stemwizard.utility.Utility;
import com.calrorex.stemwizard.webservice.ConnectWebService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommanFileFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance of this class; IsefFragment also writes it after
     * its common-files request.
     */
    public static boolean isRefresh;
    FileInfoListAdapterTeam mFileInfoListAdapterTeam;
    LinearLayout mLyRefresh;
    View rootView;
    private final ArrayList<FileInfo> mDataTeam = new ArrayList<>();
    /**
     * Mirrors the web service's loading state through setLoading, and keeps onResume and tab
     * switches from starting a second load.
     */
    private boolean mLoading;

    public CommanFileFragment() {
    }

    /**
     * on create
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so nothing is attached here; rootView is kept for the lookups
        // in onActivityCreated.
        rootView = inflater.inflate(R.layout.fragment_commonfile_tab, null);
        return rootView;
    }

    /**
     * in case to update recyclerView on resume
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag is set just before the check, so whether a load starts depends on mLoading and
        // the network test.
        isRefresh = true;


        if (!mLoading && isRefresh && Utility.isNetworkAvailable(getActivity(), true)) {
            // Empties the rows before the request, so the old list is not shown while the new one
            // loads.
            mDataTeam.clear();
            mFileInfoListAdapterTeam.notifyDataSetChanged();

            callGetFileDetails();
        }
    }

    /**
     * update recyclerView on click tab
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only the tab being shown, and only once its view is shown.
        if (isVisibleToUser && isVisible())
        {
            // Same gate as onResume, so a tab switch reloads unless a load is already running.
            isRefresh = true;
            if (!mLoading && isRefresh && Utility.isNetworkAvailable(getActivity(), true)) {
                mDataTeam.clear();
                mFileInfoListAdapterTeam.notifyDataSetChanged();
                callGetFileDetails();
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts false until the next resume or tab switch sets it.
        isRefresh = false;

        mLyRefresh = (LinearLayout) rootView.findViewById(R.id.lyRefreah);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewTeam);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter is given mDataTeam itself, so every change to that list must be followed by
        // notifyDataSetChanged.
        mFileInfoListAdapterTeam = new FileInfoListAdapterTeam(mDataTeam, HomeTabActivity.COMMON_FILE);
        mFileInfoListAdapterTeam.setOnFileUploadListner(this);
        recyclerView.setAdapter(mFileInfoListAdapterTeam);
        mLyRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap checks only the network, not mLoading, so it can start a load while
                // another is running.
                if (Utility.isNetworkAvailable(getActivity(), true)) {
                    callGetFileDetails();
                }
            }
        });

        // The bar stays hidden until a failed load makes it visible.
        mLyRefresh.setVisibility(View.GONE);

    }


    /**
     * Clears the rows, posts the common-files request and shows the progress bar; each callback
     * hides the bar again.
     */
    private void callGetFileDetails() {
        mLyRefresh.setVisibility(View.GONE);
        mDataTeam.clear();
        mFileInfoListAdapterTeam.notifyDataSetChanged();

        ConnectWebService connectWebService = new ConnectWebService();

        connectWebService.setOnServerResponse(new ServerResponse() {
            @Override
            public void setLoading(boolean isLoading) {
                mLoading = isLoading;
            }

            @Override
            public void onServerResponse(String result) {
                // A reply can arrive after the view is gone; the early return skips all UI work
                // and leaves isRefresh unchanged.
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

                //logout in case to invalid token by user
                if (result.equals("{\"response\":\"Authentication Failed\"}")) {
                    Utility.logoutConfirmDialog(getActivity());
                } else {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply such as {"IsefFiles":[{…},{…}]} gives two FileInfo rows; a
                        // missing key or a non-JSON body raises JSONException and shows the
                        // refresh bar.
                        List<FileInfo> fileInfos = gson.fromJson(jsonObject.getJSONArray("IsefFiles").toString(), new TypeToken<ArrayList<FileInfo>>() {
                        }.getType());

                        mLyRefresh.setVisibility(View.GONE);
                        // Replaces the list instead of appending, so a repeated load shows no
                        // duplicate rows.
                        mDataTeam.clear();
                        mDataTeam.addAll(fileInfos);
                        mFileInfoListAdapterTeam.notifyDataSetChanged();

                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        mLyRefresh.setVisibility(View.VISIBLE);
                        Utility.alerDialog(getActivity(), "There was some problem with the connection to the server.Please try again");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLyRefresh.setVisibility(View.VISIBLE);
                        Utility.alerDialog(getActivity(), "There was some problem with the connection to the server.Please try again");

                    }
                }


                // Reached after a success, after a failed authentication and after a parse error.
                isRefresh = false;
            }

            @Override
            public void onServerError(String error) {
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
                // Makes the retry bar visible, since the list is left empty after a failed
                // request.
                mLyRefresh.setVisibility(View.VISIBLE);
                isRefresh = false;
                Utility.alerDialog(getActivity(), "There was some problem with the connection to the server.Please try again");

            }
        });


        // Request body: the logged-in student, the token, the region and the fixed wizard type.
        Map<String, String> map = new HashMap<>();

        map.put("studentId", PreferenceUtility.getString(getActivity(), "student_id"));

        map.put("api_token", PreferenceUtility.getString(getActivity(), "access_token"));

        map.put("region_id", PreferenceUtility.getString(getActivity(), "region_id"));

        map.put("wizard_type", "isef_common");

        connectWebService.setLoadingMessage("Please wait Loading");

        // The callbacks set above handle the reply, so they must be set before this call.
        connectWebService.stringPostRequest("https://superadmin.filehub.example/api/v1/getFileData?", getActivity(), map, false);

        if(getView() == null)
        {
            return;
        }
        // The progress bar is shown only while a view exists; the callbacks hide it.
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result on, so the deferred upload in BaseFragment resumes for this tab.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
