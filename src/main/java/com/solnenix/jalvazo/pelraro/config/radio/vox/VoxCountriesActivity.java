/*
 * Lists countries from the Vox API and, on a tap, opens a StationSearchDialog filtered to that
 * country. The country matching the device locale is moved to the top of the list before display.
 */
package com.solnenix.jalvazo.pelraro.config.radio.vox;

import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.VOXRadiostationsApi;
import com.solnenix.jalvazo.model.web.radio.RadioListItem;
import com.solnenix.jalvazo.model.web.radio.RadiostationCountry;

import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import locale.LocaleProvider;

/**
 * Show Countries on vox
 * once a country is clicked brings up dialog with countryid
 */
public class VoxCountriesActivity extends VoxStationListActivity {
    @Override
    protected RequestResult fetchItems() throws CertificateException {
        return VOXRadiostationsApi.getCountries(this);
    }

    @Override
    protected void showStations(List stations) {
        CopyOnWriteArrayList<RadiostationCountry>  countriesList = new CopyOnWriteArrayList<>(stations);
        // The CopyOnWriteArrayList iterator walks a snapshot, so moving an element inside the loop
        // does not throw ConcurrentModificationException. For example, with [FR, US, DE] and
        // locale country "us", US is removed and reinserted at index 0, giving [US, FR, DE].
        for (RadiostationCountry country: countriesList)
        {
            if (country.getCode().equalsIgnoreCase(LocaleProvider.getInstance().getCountry())) {
                //country in 0 position
               countriesList.add(0, countriesList.remove(countriesList.indexOf(country)));
            }
        }
        super.showStations(countriesList);
    }

    @Override
    protected void onItemChosen(RadioListItem listItem) {
        pickCountry((RadiostationCountry) listItem);
    }

    protected void pickCountry(RadiostationCountry country)
    {
        // This activity is the dialog's SelectionCallback, so the settings it builds come back
        // through submitSettings and saveItem.
        StationSearchDialog.showDialog(this,this, country.getId(), null, false);

    }
}
