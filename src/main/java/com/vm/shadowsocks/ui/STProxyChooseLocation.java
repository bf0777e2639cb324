/*
 * An Android screen for picking proxy locations in three columns: enabled provinces, the cities of
 * provinces the user has toggled open, and the cities chosen so far. It first draws provinces from
 * the cached "all_location" preference, then getProvice fetches a fresh list and caches it. Next
 * getIsCitySync asks whether the selection is synced, and if so getBoundCityFromCloud loads the
 * bound city ids from the server. Each of these paths ends in notifyUI, which rebuilds the columns
 * and the confirm label. The confirm button saves in one of three modes: a game binding sent by
 * PUT when gameId > 0, a cloud sync when isSelectedSyncCity is set, and otherwise local
 * preferences only.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.api.CallBackUtil;
import com.vm.shadowsocks.api.OKHttpUtil;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.bean.LocationBean;
import com.vm.shadowsocks.bean.LocationBindInfo;
import com.vm.shadowsocks.bean.LocationSyncInfo;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxLogTool;
import com.vm.shadowsocks.utils.RxSharedPreferencesUtil;
import com.vm.shadowsocks.utils.RxToast;
import com.vm.shadowsocks.utils.SystemBarUtils;
import com.vm.shadowsocks.view.ChooseLocationAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class STProxyChooseLocation extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds only provinces with isEnable == 1, as filled by initProvinceList. provinceAdapter is
     * built over this list, so it is cleared and refilled rather than reassigned.
     */
    List<LocationBean.DataBean> mProvinceList = new ArrayList<>();
    /**
     * Cities shown for the toggled provinces, in the order the provinces were opened. cityAdapter
     * is built over this list.
     */
    List<LocationBean.DataBean> mCityList = new ArrayList<>();
    /**
     * The chosen cities, toggled by id in click(). Their ids are what gets sent to the server or
     * written to "choose_location".
     */
    List<LocationBean.DataBean> mSelectedCityList = new ArrayList<>();

    ChooseLocationAdapter provinceAdapter;
    ChooseLocationAdapter cityAdapter;
    ChooseLocationAdapter selectedCityAdapter;

    /**
     * Provinces toggled on, matched by id. notifyUI uses them to rebuild the city column, and they
     * are saved as "choose_provice_json".
     */
    private List<LocationBean.DataBean> chooseProvice = new ArrayList<>();

    RecyclerView rv_provinces, rv_cities, rv_selected_cities;
    TextView tvCitySyncPrompt; //同步提示
    TextView tv_sure;

    /**
     * gameId > 0 switches the whole screen to game-binding mode, and accVersion "2" switches
     * getProvice to the game location endpoint. onCreate overwrites these defaults from the
     * intent: a missing "version" extra becomes null, and a missing "usageCount" extra becomes 0,
     * not 1.
     */
    int gameId = 0;
    String accVersion = "1";
    String username = "";
    int usageCount = 1; //最大连接数
    String reqType = "";

    /**
     * Passes no extras, so gameId is 0 and accVersion is null. The screen therefore runs in local
     * or sync mode against "/v1.0/location".
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, STProxyChooseLocation.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_choose_location);
        SystemBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color2a7fff));

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // In game mode usageCount caps how many cities may be confirmed. In the other modes it is
        // not checked.
        if (getIntent() != null) {
            gameId = getIntent().getIntExtra("gameId", 0);
            accVersion = getIntent().getStringExtra("version");
            username = getIntent().getStringExtra("username");
            usageCount = getIntent().getIntExtra("usageCount", 0);
            reqType = getIntent().getStringExtra("reqType");
        }

        mSwipeRefreshLayout = findViewById(R.id.refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(Color.parseColor("#333333"));
        rv_provinces = findViewById(R.id.recyclerView);
        rv_cities = findViewById(R.id.recyclerView_2);
        rv_selected_cities = findViewById(R.id.recyclerView_3);
        tvCitySyncPrompt = findViewById(R.id.id_text_city_sync_prompt);
        tv_sure = findViewById(R.id.tv_sure);

        // Only outside game mode is the last selection restored from the saved JSON. In game mode
        // notifyUI rebuilds it from the "choose_location" id string instead.
        if (gameId <= 0) { //当前已选择的城市和省份
            String choosedLoacionJson = RxSharedPreferencesUtil.getInstance().getString("choose_location_json");
            if (!TextUtils.isEmpty(choosedLoacionJson)) {
                Type listType = new TypeToken<List<LocationBean.DataBean>>() {
                }.getType();
                List<LocationBean.DataBean> tempList = GsonUtil.getGson().fromJson(choosedLoacionJson, listType);
                if (tempList != null && !tempList.isEmpty()) {
                    mSelectedCityList.addAll(tempList);
                }
            }
            String choosedProviceJson = RxSharedPreferencesUtil.getInstance().getString("choose_provice_json");
            if (!TextUtils.isEmpty(choosedProviceJson)) {
                Type listType = new TypeToken<List<LocationBean.DataBean>>() {
                }.getType();
                List<LocationBean.DataBean> tempList = GsonUtil.getGson().fromJson(choosedProviceJson, listType);
                if (tempList != null && !tempList.isEmpty()) {
                    chooseProvice.addAll(tempList);
                }
            }
        }

        if (mSelectedCityList.isEmpty()) {
            tv_sure.setText("确定");
        } else {
            tv_sure.setText("确定(共选择" + mSelectedCityList.size() + "个地区)");
        }

        provinceAdapter = new ChooseLocationAdapter(mProvinceList, this);
        provinceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int position) {

                // Guards against a stale position from a click that arrives after the list was
                // refilled.
                if (position >= 0 && position < mProvinceList.size()) {
                    LocationBean.DataBean provinceBean = mProvinceList.get(position);
                    // Every entry in mProvinceList is enabled, so clickProvice always toggles this
                    // province's membership in chooseProvice.
                    clickProvice(provinceBean);
                    provinceAdapter.notifyItemChanged(position);

                    // Toggles the city column for this province on its own: it removes every city
                    // whose pid equals the province id, and appends the province's cities only if
                    // none were found. For example, province 5 with cities A and B already shown
                    // loses both, and a second tap appends them again at the end.
                    if (provinceBean.getCities() != null && provinceBean.getCities().size() > 0) {
                        boolean existInPList = false;
                        // Walking from the end means removing index i does not shift the entries
                        // still to be visited.
                        for (int i = mCityList.size() - 1; i > -1; i--) {
                            if (mCityList.get(i).getPid() == provinceBean.getId()) {
                                cityAdapter.removeAt(i);
                                existInPList = true;
                            }
                        }
                        if (!existInPList) {
                            cityAdapter.addData(provinceBean.getCities());
                        }
                        cityAdapter.notifyDataSetChanged();
                    }
                }

            }
        });

        cityAdapter = new ChooseLocationAdapter(mCityList, this);
        cityAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int position) {

                if (position >= 0 && position < mCityList.size()) {
                    LocationBean.DataBean cityBean = mCityList.get(position);
                    // A disabled city can be removed from the selection but never added, because
                    // click() checks isEnable only when adding.
                    clickCity(cityBean);
                    cityAdapter.notifyItemChanged(position);

                }

            }
        });

        // 添加 已选择城市 列表
        selectedCityAdapter = new ChooseLocationAdapter(mSelectedCityList, this);
        selectedCityAdapter.setNoCount(true);
        selectedCityAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int position) {

                if (position >= 0 && position < mSelectedCityList.size()) {
                    LocationBean.DataBean cityBean = mSelectedCityList.get(position);
                    // The city is already selected, so clickCity removes it. The whole city column
                    // is refreshed because this city's row position there is unknown.
                    clickCity(cityBean);
                    cityAdapter.notifyDataSetChanged();

                }

            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_provinces.setLayoutManager(layoutManager);
        rv_provinces.setAdapter(provinceAdapter);

        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_cities.setLayoutManager(layoutManager2);
        rv_cities.setAdapter(cityAdapter);

        LinearLayoutManager layoutManager3 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_selected_cities.setLayoutManager(layoutManager3);
        rv_selected_cities.setAdapter(selectedCityAdapter);

        findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset is refused in game mode and while sync is on, so the bound or synced
                // selection cannot be emptied here.
                if (gameId > 0) {//游戏加速
                    RxToast.custom("专享版不能重置，至少得绑定一个地区");
                } else if(isSelectedSyncCity) {
                    RxToast.custom("请在\"设置\"里面取消设备同步，再重置");
                } else {
                    // Unchecks every province row and empties all three lists. The preferences are
                    // left untouched until the user confirms.
                    for (int i = 0; i < mProvinceList.size(); i++) {
                        mProvinceList.get(i).isChecked = false;
                    }
                    mSelectedCityList.clear();
                    mCityList.clear();
                    chooseProvice.clear();
                    provinceAdapter.notifyDataSetChanged();
                    cityAdapter.notifyDataSetChanged();
                    selectedCityAdapter.notifyDataSetChanged();
                    tv_sure.setText("确定(共选择0个地区)");
                }

            }
        });

        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks the cap before emptiness. For example, with usageCount 2 and 3 cities
                // chosen, only the toast shows and no request is sent.
                if (gameId > 0) {//游戏加速
                    if (mSelectedCityList.size() > usageCount) {
                        RxToast.custom("可选地区不能超过最大连接数：" + usageCount);
                    } else if(mSelectedCityList.isEmpty()) {
                        RxToast.custom("专享版必需得绑定一个地区");
                    } else {
                        putGameBinding();
                    }
                } else if (isSelectedSyncCity) {
                    if(mSelectedCityList.isEmpty()) {
                        RxToast.custom("同步状态下至少得绑定一个地区");
                    } else {
                        saveChoosenToCloud(isSelectedSyncCity, true);
                    }
                } else {
                    // An empty selection here clears all three location preferences by writing
                    // null.
                    if(mSelectedCityList.isEmpty()) {
                        RxToast.custom("没有选中的地区，将全国随机");
                        RxSharedPreferencesUtil.getInstance().putString("choose_location", null);
                        RxSharedPreferencesUtil.getInstance().putString("choose_location_json", null);
                        RxSharedPreferencesUtil.getInstance().putString("choose_provice_json", null);
                    } else {
                        saveChoosenToLocal();
                    }

                    // In local mode the screen closes at once, while the other two branches leave
                    // closing to their network callbacks.
                    finish();

                }

            }
        });

        // Draws the cached province list first, so the columns appear before the network reply.
        // notifyUI then rebuilds the city column from the provinces restored above.
        String allLocationJson = RxSharedPreferencesUtil.getInstance().getString("all_location");
        if (allLocationJson != null) {
            LocationBean temp = GsonUtil.getBean(allLocationJson, LocationBean.class);

            initProvinceList(temp);
            notifyUI();
        }

        // This always runs, even with a cache, and starts the fetch, then the sync check, then the
        // cloud selection chain.
        getProvice(gameId, accVersion);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public List<LocationBean.DataBean> getChooseProvice() {
        return chooseProvice;
    }

    /**
     * A disabled province is ignored entirely, so it can be neither added nor removed.
     */
    public void clickProvice(LocationBean.DataBean bean) {
        if (bean.getIsEnable() != 1) {
            return;
        }
        click(chooseProvice, bean);
    }

    public List<LocationBean.DataBean> getChooseCity() {// 已选择城市
        return mSelectedCityList;
    }

    /**
     * Keeps the confirm label in step with the selection count after each toggle.
     */
    public void clickCity(LocationBean.DataBean bean) {
        click(mSelectedCityList, bean);
        selectedCityAdapter.notifyDataSetChanged(); //更新已选择城市列表

        if (mSelectedCityList.isEmpty()) {
            tv_sure.setText("确定");
        } else {
            tv_sure.setText("确定(共选择" + mSelectedCityList.size() + "个地区)");
        }
    }

    /**
     * A linear search by id, not by object identity, so a copy restored from JSON still matches a
     * fresh server object. Only the first match is removed. For example, if the list holds ids [3,
     * 8], bean 8 removes index 1, and an enabled bean 9 is appended.
     */
    private void click(List<LocationBean.DataBean> list, LocationBean.DataBean bean) {
        boolean isChooseExist = false;
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == bean.getId()) {
                index = i;
                isChooseExist = true;
                break;
            }
        }

        if (isChooseExist) {
            list.remove(index);
        } else {
            if (bean.getIsEnable() == 1) {
                list.add(bean);
            }
        }
    }

    /**
     * Sends {"username", "gameId", "locationIdList": [ids]} with an empty header map. Both
     * outcomes close the screen, but only a 200 reply saves the selection locally and returns
     * RESULT_OK.
     */
    void putGameBinding() {
        if (mSelectedCityList == null || mSelectedCityList.size() <= 0) {
            return;
        }

        JsonObject jsonObject = new JsonObject();

        HashMap<String, String> headers = new HashMap<String, String>();
        jsonObject.addProperty("username", username);
        jsonObject.addProperty("gameId", gameId);
        JsonArray jsonArray = new JsonArray();
        for (int i = 0; i < mSelectedCityList.size(); i++) {
            jsonArray.add(mSelectedCityList.get(i).getId());
        }
        jsonObject.add("locationIdList", jsonArray);
        RxLogTool.e("params:" + jsonObject.toString());
        // For example, cities 12 and 34 produce "locationIdList":[12,34].
        OKHttpUtil.okHttpPutJson(Constant.API_BASE_URL + "/v1.0/user/package/gameBind", jsonObject.toString(), headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxToast.custom("绑定失败,网络异常!");
                finish();
            }

            @Override
            public void onResponse(Response response) {
                int code = response.code();
                if (code == 200) {
                    RxToast.custom("绑定成功！");

                    saveChoosenToLocal();

                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    RxToast.custom("绑定失败,code:" + code);
                    finish();
                }
            }
        });
    }

    /**
     * When isSync is false an empty array is sent, which unbinds every city. On a network failure
     * or a non-200 reply the selection is still saved locally. A non-200 reply never closes the
     * screen, even when isExit is true.
     */
    void saveChoosenToCloud(boolean isSync, boolean isExit) {
        List<LocationBean.DataBean> selectedCityList = isSync ? mSelectedCityList : new ArrayList<>();
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        for (int i = 0; i < selectedCityList.size(); i++) {
            jsonArray.add(selectedCityList.get(i).getId());
        }
        jsonObject.add("locationBind", jsonArray);
        OKHttpUtil.okHttpPutJson(Constant.API_BASE_URL + "/v1.0/client/locationBind", jsonObject.toString(), new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxToast.custom("同步失败,网络异常!");
                saveChoosenToLocal();
                if (isExit) {
                    finish();
                }
            }

            @Override
            public void onResponse(Response response) {
                int code = response.code();
                RxLogTool.e("code:" + code);
                if (code == 200) {

                    if (isExit) {
                        // For example, with 3 cities chosen the toast reads "已选择3个地区" and the
                        // screen closes.
                        RxToast.custom("已选择" + selectedCityList.size() + "个地区");
                        finish();
                    } else {
                        if (isSync) {
                            RxToast.custom("同步成功");
                        } else {
                            RxToast.custom("已取消同步");
                        }
                    }

                } else {
                    RxToast.custom("同步地区失败");
                    saveChoosenToLocal();
                }
            }
        });
    }

    /**
     * Writes the ids as "12,34" by dropping the trailing comma. With an empty selection nothing is
     * written, so the older stored values stay. The province JSON is written only when
     * chooseProvice is non-empty.
     */
    void saveChoosenToLocal() {
        StringBuilder sb = new StringBuilder();
        for (LocationBean.DataBean city : mSelectedCityList) {
            sb.append(city.getId()).append(",");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.lastIndexOf(","));

            RxSharedPreferencesUtil.getInstance().putString("choose_location", sb.toString());

            RxSharedPreferencesUtil.getInstance().putString("choose_location_json", GsonUtil.toJsonString(mSelectedCityList));
            if(chooseProvice!=null && !chooseProvice.isEmpty()) {
                RxSharedPreferencesUtil.getInstance().putString("choose_provice_json", GsonUtil.toJsonString(chooseProvice));
            }
        }
    }

    /**
     * Set only when the server reports isSync true and never cleared in this class. It decides
     * whether reset is blocked and whether confirm syncs to the cloud.
     */
    boolean isSelectedSyncCity;
    /**
     * When sync is on, notifyUI is deferred to getBoundCityFromCloud, so the selection is rebuilt
     * only after the bound ids arrive. Every other outcome calls notifyUI directly.
     */
    void getIsCitySync() {
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/client/locationSync", new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                RxLogTool.e("Network is not available!");
                notifyUI();
            }

            @Override
            public void onResponse(String response) {
                LocationSyncInfo locationSyncInfo = GsonUtil.getBean(response, LocationSyncInfo.class);
                if (locationSyncInfo != null && locationSyncInfo.data != null) {
                    if(locationSyncInfo.data.isSync) {
                        isSelectedSyncCity = true;
                        tvCitySyncPrompt.setVisibility(View.VISIBLE);
                        getBoundCityFromCloud();
                    } else {
                        tvCitySyncPrompt.setVisibility(View.GONE);
                        notifyUI();
                    }
                } else {
                    notifyUI();
                }
            }
        });
    }


    /**
     * A pull-to-refresh reruns the whole fetch chain, including the sync check and, when sync is
     * on, the cloud selection.
     */
    @Override
    public void onRefresh() {
        getProvice(gameId, accVersion);
    }

    /**
     * Posts to the main looper after 50 ms, so it can be called from a network callback. Any
     * exception from the view is swallowed.
     */
    private void showSwipeRefresh(final boolean isShow) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable(){
            public void run(){
                try {
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(isShow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);

    }

    /**
     * For example, accVersion "2" with gameId 7 requests "/v1.0/location/game?gameId=7". Any other
     * version, including null, requests "/v1.0/location".
     */
    public void getProvice(int gameId, String accVersion) {
        String path = "/v1.0/location";
        if ("2".equals(accVersion)) {
            path = "/v1.0/location/game?gameId=" + gameId;
        }
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + path, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // A network failure stops the chain here: no sync check runs and notifyUI is not
                // called, so the cached columns stay on screen.
                try {
                    RxToast.custom("网络异常");
                    showSwipeRefresh(false);
                } catch (Exception exception) {
                }
            }

            @Override
            public void onResponse(String response) {
                showSwipeRefresh(false);
                // If parsing fails or data is null, the current province list and cache are kept,
                // but the sync check still runs.
                LocationBean bean = GsonUtil.getBean(response, LocationBean.class);

                if (bean != null && bean.getData() != null) {
                    initProvinceList(bean);

                    // Caches the re-serialized bean, not the raw response, and onCreate reads it
                    // back on the next launch.
                    String beanJson = GsonUtil.toJsonString(bean);
                    RxSharedPreferencesUtil.getInstance().
                            putString("all_location", beanJson);

                }

                // 再查询地区同步状态
                getIsCitySync();
            }
        });
    }

    /**
     * Replaces the list only when data is present, so an empty reply leaves the previous provinces
     * in place. Disabled provinces are filtered out, and the rest keep the server's order.
     */
    private void initProvinceList(LocationBean tempLoacionBean) {
        if (tempLoacionBean != null && tempLoacionBean.getData() != null) {
            List<LocationBean.DataBean> provinceList = tempLoacionBean.getData();
            mProvinceList.clear();
            for (int i = 0; i < provinceList.size(); i++) {
                LocationBean.DataBean bean = provinceList.get(i);
                if (bean.getIsEnable() == 1) {
                    mProvinceList.add(bean);
                }
            }
        }
    }

    /**
     * With gameId > 0 the selection is rebuilt from the comma-separated ids in "choose_location".
     * Otherwise the city column is rebuilt from the chosen provinces. Chosen provinces that are
     * absent from mProvinceList contribute no cities. The confirm button then shows the count.
     */
    private void notifyUI() {
        if(gameId > 0) {
            mSelectedCityList.clear();
            String chooselocation = RxSharedPreferencesUtil.getInstance().getString("choose_location");
            if (!TextUtils.isEmpty(chooselocation)) {
                String[] cityids = chooselocation.split(",");
                for (int i = 0; i < cityids.length; i++) {
                    // An id that appears in no province's cities adds nothing. A piece that is not
                    // a number makes Integer.parseInt throw.
                    transformToSelectedCity(Integer.parseInt(cityids[i]));
                }
            }
        } else {
            mCityList.clear();
            for (int i = 0; i < chooseProvice.size(); i++) {
                LocationBean.DataBean provice = chooseProvice.get(i);

                for (int j = 0; j < mProvinceList.size(); j++) {
                    // Matching by id lets a province restored from JSON pick up the fresh city
                    // list of the server's province.
                    if (provice.getId() == mProvinceList.get(j).getId()) {
                        List<LocationBean.DataBean> citys = mProvinceList.get(j).getCities();
                        if (citys != null && citys.size() > 0) {
                            mCityList.addAll(citys);
                        }
                        break;
                    }
                }
            }
        }


        provinceAdapter.notifyDataSetChanged();
        cityAdapter.notifyDataSetChanged();
        selectedCityAdapter.notifyDataSetChanged();
        if (mSelectedCityList.isEmpty()) {
            tv_sure.setText("确定");
        } else {
            tv_sure.setText("确定(共选择" + mSelectedCityList.size() + "个地区)");
        }
    }

    /**
     * Searches the cities of every enabled province and adds each match. The break exits only the
     * inner loop, so an id listed under two provinces is added twice, and the existing selection
     * is not checked for duplicates.
     */
    private void transformToSelectedCity(int cityId) { // 转化为选择城市
        for (int j = 0; j < mProvinceList.size(); j++) {
            List<LocationBean.DataBean> citys = mProvinceList.get(j).getCities();
            if (citys != null) {
                for (int i = 0; i < citys.size(); i++) {
                    LocationBean.DataBean cityItem = citys.get(i);
                    if (cityId == cityItem.getId()) {
                        mSelectedCityList.add(cityItem);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the selection from the server's bound ids, saves it locally, then refreshes the UI.
     * Cities under disabled provinces cannot be found, because mProvinceList holds only enabled
     * ones.
     */
    void getBoundCityFromCloud() {
        OKHttpUtil.okHttpGet(Constant.API_BASE_URL + "/v1.0/client/locationBind", new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                notifyUI();
            }

            @Override
            public void onResponse(String response) {
                LocationBindInfo locationBindInfo = GsonUtil.getBean(response, LocationBindInfo.class);
                if (locationBindInfo != null && locationBindInfo.getData() != null) {

                    List<Integer> locationBind = locationBindInfo.getData().locationBind;
                    if (locationBind != null) {
                        // For example, a reply of [3, 8] clears the selection and rebuilds it as
                        // cities 3 and 8. A reply of [] keeps the current selection and saves it
                        // again.
                        if (locationBind.size() > 0) {
                            mSelectedCityList.clear();
                        }
                        for (int i = 0; i < locationBind.size(); i++) {
                            transformToSelectedCity(locationBind.get(i));
                        }

                        saveChoosenToLocal();
                    }

                }

                // Runs on every successful reply, even an unparseable one. With gameId <= 0
                // notifyUI rebuilds the city column but does not touch the selection loaded above.
                notifyUI();
            }
        });
    }

}
