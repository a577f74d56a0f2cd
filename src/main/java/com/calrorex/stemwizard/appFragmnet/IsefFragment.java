/*
 * Tab that lists ISEF files for the student held in HomeTabActivity.studentId, as a team or
 * individual view chosen by the isTeam argument. A load runs on resume, when the tab becomes
 * visible, when the refresh bar is tapped, or when HomeTabActivity calls the listener set in
 * onActivityCreated. Each load clears the list and posts wizard_type "isef_default" with info_id
 * set to that student. For an individual view, when the preference "comman_file_exists" is true, a
 * successful reply chains a second "isef_common" request whose rows are appended to the same list.
 * Upload handling comes from BaseFragment.
 */
package com.calrorex.stemwizard.appFragmnet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calrorex.stemwizard.HomeTabActivity;
import com.calrorex.stemwizard.R;
import com.calrorex.stemwizard.appAdapter.FileInfoListAdapterTeam;
import com.calrorex.stemwizard.appInterface.FragmentRefreshListener;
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

/**
 * Use the {@link IsefFragment#getNewInstance(boolean)} factory method to
 * create an instance of this fragment.
 */
public class IsefFragment extends BaseFragment {

    /**
     * Static and shared by all instances; it is separate from CommanFileFragment.isRefresh, which
     * callApiCommanFiles writes.
     */
    public static boolean isRefresh;
    FileInfoListAdapterTeam mFileInfoListAdapterTeam;
    LinearLayout mLyRefresh;
    /**
     * Set through getNewInstance, which also saves it in the arguments, so a fragment rebuilt by
     * the system gets it back in onCreate.
     */
    boolean mIsTeam;
    private View rootView;
    private final ArrayList<FileInfo> mDataTeam = new ArrayList<>();
    private boolean mLoading;

    public IsefFragment() {


        // Required empty public constructor
    }

    public boolean isTeam() {
        return mIsTeam;
    }

    public void setTeam(boolean mIteam) {
        this.mIsTeam = mIteam;
    }

    /**
     * Sets the team flag directly and also in the arguments.
     */
    public static Fragment getNewInstance(boolean isTeam) {
        IsefFragment isefFragment = new IsefFragment();
        isefFragment.setTeam(isTeam);
        Bundle arguments = new Bundle();
        // Read back under the same key in onCreate; renaming one side breaks the restore.
        arguments.putBoolean("isTeam", isTeam);
        isefFragment.setArguments(arguments);
        return isefFragment;

    }


    /**
     * init on create
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when built through the empty constructor, mIsTeam keeps
        // its value, which defaults to false.
        if (getArguments() != null) {
            setTeam(getArguments().getBoolean("isTeam"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is what getView gives back in
        // onActivityCreated.
        rootView = inflater.inflate(R.layout.fragmnet_isef_tab, null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        isRefresh = true;

        // An empty studentId skips the load without a message, unlike the refresh tap, which asks
        // the user to select a student.
        if (!mLoading && isRefresh && Utility.isNetworkAvailable(getActivity(), true)
                && !TextUtils.isEmpty(HomeTabActivity.studentId)) {

            // check student isf File here
            callGetFileDetails(HomeTabActivity.studentId);


        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // Reloads only the tab being shown, and only once its view is shown.
        if (isVisibleToUser && isVisible()) {
            isRefresh = true;

            // Same conditions as onResume, checked only when this tab is shown and its view is
            // visible.
            if (!mLoading && isRefresh && Utility.isNetworkAvailable(getActivity(), true)
                    && !TextUtils.isEmpty(HomeTabActivity.studentId)) {

                // check student isf File here
                callGetFileDetails(HomeTabActivity.studentId);


            }
        }
    }

    /**
     * init on completion activity load
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is the view returned by onCreateView, since the fragment gets its view from there.
        View view = getView();
        isRefresh = false;

        mLyRefresh = (LinearLayout) view.findViewById(R.id.lyRefreah);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewTeam);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // ISEF_FILE tells the adapter which list type it shows, and onUploadImage compares that
        // type to REQUIRED_FILE.
        mFileInfoListAdapterTeam = new FileInfoListAdapterTeam(mDataTeam, HomeTabActivity.ISEF_FILE);
        mFileInfoListAdapterTeam.setOnFileUploadListner(this);
        recyclerView.setAdapter(mFileInfoListAdapterTeam);
        mLyRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utility.isNetworkAvailable(getActivity(), true)) {

                    if (!TextUtils.isEmpty(HomeTabActivity.studentId)) {
                        callGetFileDetails(HomeTabActivity.studentId);
                    } else {
                        // Shown when no student is selected, instead of sending a request with an
                        // empty info_id.
                        Utility.alerDialog(getActivity(), "Select student");

                    }

                }
            }
        });


        if (mDataTeam.size() > 0) {
            mLyRefresh.setVisibility(View.GONE);
        }

        ((HomeTabActivity) getActivity()).setIsefFragmentRefreshListener(new FragmentRefreshListener() {
            @Override
            public void onRefresh() {
                // Reads the static studentId when called, so it loads whichever student is
                // selected at that moment.
                if (!TextUtils.isEmpty(HomeTabActivity.studentId)) {
                    if (Utility.isNetworkAvailable(getActivity(), true)) {
                        callGetFileDetails(HomeTabActivity.studentId);
                    }
                }

            }
        });


        mLyRefresh.setVisibility(View.GONE);

    }

    /**
     * call getfile info webservice
     * @param infoId
     */
    private void callGetFileDetails(String infoId) {
        mLyRefresh.setVisibility(View.GONE);

        mDataTeam.clear();
        mFileInfoListAdapterTeam.notifyDataSetChanged();

        ConnectWebService connectWebService = new ConnectWebService();

        connectWebService.setOnServerResponse(new ServerResponse() {

            //  enable / disable layout during api call
            @Override
            public void setLoading(boolean isLoading) {
                mLoading = isLoading;
            }


            // when get the response from api  here we get response success / failier
            @Override
            public void onServerResponse(String result) {
                // A late reply after the view is destroyed is dropped, and no common-files request
                // follows.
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
                        // The array key is "IsefFiles" for both wizard types; a missing key goes
                        // to the JSONException branch.
                        List<FileInfo> fileInfos = gson.fromJson(jsonObject.getJSONArray("IsefFiles").toString(), new TypeToken<ArrayList<FileInfo>>() {
                        }.getType());

                        mLyRefresh.setVisibility(View.GONE);
                        // Replaces the rows, so any common files appended by an earlier load are
                        // dropped before the new ones arrive.
                        mDataTeam.clear();
                        mDataTeam.addAll(fileInfos);
                        mFileInfoListAdapterTeam.notifyDataSetChanged();

                        // individual students also get the common files appended
                        if (!isTeam() && PreferenceUtility.getBoolean(getActivity(), "comman_file_exists")) {
                            // Chained only after the first list is in place, so the common rows
                            // follow the ISEF rows; a failed first request never makes this call.
                            callApiCommanFiles();
                        }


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


                // Clears this class's flag on every path that has a view, including a failed
                // authentication.
                isRefresh = false;
            }

            // unable to connect to internet and server connection or no internet or server take to long to got to any api
            @Override
            public void onServerError(String error) {
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
                mLyRefresh.setVisibility(View.VISIBLE);
                isRefresh = false;
                Utility.alerDialog(getActivity(), "There was some problem with the connection to the server.Please try again");

            }
        });


        Map<String, String> map = new HashMap<>();

        map.put("studentId", PreferenceUtility.getString(getActivity(), "student_id"));

        map.put("api_token", PreferenceUtility.getString(getActivity(), "access_token"));

        map.put("region_id", PreferenceUtility.getString(getActivity(), "region_id"));

        // The selected student, unlike the logged-in student sent as studentId.
        map.put("info_id", infoId);

        // Selects the student's own ISEF files; the common files use "isef_common".
        map.put("wizard_type", "isef_default");
        connectWebService.setLoadingMessage("Please wait Loading");

        connectWebService.stringPostRequest("https://superadmin.filehub.example/api/v1/getFileData?", getActivity(), map, false);

        if (getView() == null) {
            return;
        }
        // Shown after posting; each callback hides it when a view exists.
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Does not clear the list, because its rows are added after those from callGetFileDetails.
     */
    private void callApiCommanFiles() {
        mLyRefresh.setVisibility(View.GONE);

        ConnectWebService connectWebService = new ConnectWebService();

        connectWebService.setOnServerResponse(new ServerResponse() {
            @Override
            public void setLoading(boolean isLoading) {
                // Writes the same mLoading as the first request, so automatic reloads stay blocked
                // until this one finishes.
                mLoading = isLoading;
            }

            @Override
            public void onServerResponse(String result) {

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
                        List<FileInfo> fileInfos = gson.fromJson(jsonObject.getJSONArray("IsefFiles").toString(), new TypeToken<ArrayList<FileInfo>>() {
                        }.getType());

                        mLyRefresh.setVisibility(View.GONE);
                        // Appends without clearing: for example 3 ISEF rows plus 2 common rows
                        // give 5 rows.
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


                // Clears CommanFileFragment's static flag, not IsefFragment.isRefresh.
                CommanFileFragment.isRefresh = false;
            }

            @Override
            public void onServerError(String error) {
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
                mLyRefresh.setVisibility(View.VISIBLE);
                CommanFileFragment.isRefresh = false;
                Utility.alerDialog(getActivity(), "There was some problem with the connection to the server.Please try again");
            }
        });


        Map<String, String> map = new HashMap<>();

        map.put("studentId", PreferenceUtility.getString(getActivity(), "student_id"));

        map.put("api_token", PreferenceUtility.getString(getActivity(), "access_token"));

        map.put("region_id", PreferenceUtility.getString(getActivity(), "region_id"));

        map.put("wizard_type", "isef_common");

        // The student info id comes from Utility.getStudentInfoId, not from
        // HomeTabActivity.studentId.
        map.put("info_id", Utility.getStudentInfoId(getActivity()));

        connectWebService.setLoadingMessage("Please wait Loading");

        connectWebService.stringPostRequest("https://superadmin.filehub.example/api/v1/getFileData?", getActivity(), map, false);

        if (getView() == null) {
            return;
        }
        // The bar is shown again for this second request and hidden by its callbacks.
        getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }
}
