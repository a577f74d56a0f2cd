/*
 * Shows a student's required files in a RecyclerView and reloads them from the server in four
 * cases: when the fragment resumes, when it becomes the visible tab, when the refresh area is
 * tapped, and when HomeTabActivity fires its refresh listener. Each path picks an id, preferring
 * REQUIRED_FILE_STUDENT_ID and falling back to HomeTabActivity.studentId, and passes it to
 * callGetFileDetails. The activity listener is the exception and uses only
 * HomeTabActivity.studentId. callGetFileDetails empties the shared list and posts the request. Its
 * callbacks then either refill the list from the "ReqFiles" array or show the refresh area with an
 * error. onResume and setUserVisibleHint skip loading while mLoading, set by the web-service
 * callback, is true.
 */
package com.calrorex.stemwizard.appFragmnet;

import android.os.Bundle;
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

public class RequiredFilesFragment extends BaseFragment {
    /**
     * Static, so it is shared by every instance and outlives this fragment; when non-empty it wins
     * over HomeTabActivity.studentId as the id to load.
     */
    public static String REQUIRED_FILE_STUDENT_ID;
    /**
     * Static and shared across instances; set true just before the load checks in onResume and
     * setUserVisibleHint, and reset to false only when a response or error is handled while the
     * view still exists.
     */
    public static boolean isRefresh = false;
    /**
     * Never reassigned and the same instance is handed to the adapter, so every change is made in
     * place with clear/addAll followed by notifyDataSetChanged.
     */
    private final ArrayList<FileInfo> mDataTeam = new ArrayList<>();
    LinearLayout mLyRefresh;
    FileInfoListAdapterTeam mFileInfoListAdapterTeam;
    private boolean mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragmnet_isef_tab, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        isRefresh = true;
        // The adapter used here is created in onActivityCreated, which the fragment lifecycle runs
        // before onResume.
        if (!mLoading && isRefresh) {
            if (Utility.isNetworkAvailable(getActivity(), true)) {
                mDataTeam.clear();
                mFileInfoListAdapterTeam.notifyDataSetChanged();
                // If neither id is set, the list is left empty and no request is made.
                if (!TextUtils.isEmpty(REQUIRED_FILE_STUDENT_ID)) {
                    callGetFileDetails(REQUIRED_FILE_STUDENT_ID);
                } else if (!TextUtils.isEmpty(HomeTabActivity.studentId)) {
                    callGetFileDetails(HomeTabActivity.studentId);
                }

            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only the tab being shown, and only once its view is shown.
        if (isVisibleToUser && this.isVisible()) {
            isRefresh = true;
            if (!mLoading && isRefresh) {
                if (Utility.isNetworkAvailable(getActivity(), true)) {
                    mDataTeam.clear();
                    mFileInfoListAdapterTeam.notifyDataSetChanged();
                    if (!TextUtils.isEmpty(REQUIRED_FILE_STUDENT_ID)) {
                        callGetFileDetails(REQUIRED_FILE_STUDENT_ID);
                    } else if (!TextUtils.isEmpty(HomeTabActivity.studentId)) {
                        callGetFileDetails(HomeTabActivity.studentId);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        isRefresh = false;
        mLyRefresh = view.findViewById(R.id.lyRefreah);
        RecyclerView mRecyclerViewTeam = view.findViewById(R.id.recyclerViewTeam);
        mRecyclerViewTeam.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the shared list and the REQUIRED_FILE type, and this fragment is
        // registered as its upload listener.
        mFileInfoListAdapterTeam = new FileInfoListAdapterTeam(mDataTeam, HomeTabActivity.REQUIRED_FILE);
        mFileInfoListAdapterTeam.setOnFileUploadListner(this);
        mRecyclerViewTeam.setAdapter(mFileInfoListAdapterTeam);

        mLyRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isNetworkAvailable(getActivity(), true)) {
                    // A tap needs HomeTabActivity.studentId to be set even when
                    // REQUIRED_FILE_STUDENT_ID is the id that will be sent; without it a prompt is
                    // shown instead of loading.
                    if (!TextUtils.isEmpty(HomeTabActivity.studentId)) {
                        if (!TextUtils.isEmpty(REQUIRED_FILE_STUDENT_ID)) {
                            callGetFileDetails(REQUIRED_FILE_STUDENT_ID);
                        } else if (!TextUtils.isEmpty(HomeTabActivity.studentId)) {
                            callGetFileDetails(HomeTabActivity.studentId);
                        }
                    } else {
                        Utility.alerDialog(getActivity(), "Select student");
                    }
                }
            }
        });

        // Fields survive view recreation, so the list can still hold rows from an earlier load
        // here; the last line of this method hides the refresh area in every case.
        if (mDataTeam.size() > 0) {
            mLyRefresh.setVisibility(View.GONE);
        }

        ((HomeTabActivity) getActivity()).setReqFragmentRefreshListener(new FragmentRefreshListener() {
            @Override
            public void onRefresh() {
                // The activity-triggered reload uses only HomeTabActivity.studentId, ignoring
                // REQUIRED_FILE_STUDENT_ID, and does nothing without it.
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
     * Clears the rows at once so stale entries are not shown while waiting; results arrive through
     * the callbacks below. Example: infoId "perTeam" sends only studentId, api_token, region_id
     * and wizard_type=files, while "42" also sends info_id=42.
     */
    private void callGetFileDetails(final String infoId) {
        mLyRefresh.setVisibility(View.GONE);
        mDataTeam.clear();
        mFileInfoListAdapterTeam.notifyDataSetChanged();
        ConnectWebService mConnectWebService = new ConnectWebService();
        mConnectWebService.setOnServerResponse(new ServerResponse() {
            @Override
            public void setLoading(boolean isLoading) {
                mLoading = isLoading;
            }

            @Override
            public void onServerResponse(String response) {
                // The view can be gone if the fragment was torn down while waiting; returning here
                // also leaves isRefresh unchanged.
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
                // Only this exact body counts as a failed session; any other text, even the same
                // JSON with different spacing, goes on to parsing.
                if (response.equals("{\"response\":\"Authentication Failed\"}")) {
                    Utility.logoutConfirmDialog(getActivity());
                } else {
                    try {
                        // Reads the "ReqFiles" array and lets Gson map each element to FileInfo; a
                        // body that is not an object or lacks the key throws JSONException and
                        // shows the refresh area.
                        List<FileInfo> mFileInfoList = new Gson().fromJson(new JSONObject(response).getJSONArray("ReqFiles").toString(), new TypeToken<ArrayList<FileInfo>>() {
                        }.getType());
                        mLyRefresh.setVisibility(View.GONE);
                        // Cleared again so the list holds exactly this response's rows, e.g. a
                        // 3-element array gives 3 rows whatever was added in between.
                        mDataTeam.clear();
                        mDataTeam.addAll(mFileInfoList);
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
                isRefresh = false;
            }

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
        Map<String, String> mParam = new HashMap<>();
        // studentId is always read from stored preferences; the id passed in only ever goes into
        // info_id.
        mParam.put("studentId", PreferenceUtility.getString(getActivity(), "student_id"));
        mParam.put("api_token", PreferenceUtility.getString(getActivity(), "access_token"));
        mParam.put("region_id", PreferenceUtility.getString(getActivity(), "region_id"));
        if (!infoId.equals("perTeam")) {
            mParam.put("info_id", infoId);
        }
        mParam.put("wizard_type", "files");
        mConnectWebService.setLoadingMessage("Please wait Loading");
        mConnectWebService.stringPostRequest("https://superadmin.portal.example/api/v1/getFileData?", getActivity(), mParam, false);
        // Shown after the request call; both callbacks hide it again.
        if (getView() != null)
            getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
