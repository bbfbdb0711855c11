/*
 * Lists genres from the Vox API and, on a tap, opens a StationSearchDialog filtered by that
 * genre's id with no country set.
 */
package com.solnenix.jalvazo.pelraro.config.radio.vox;

import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.VOXRadiostationsApi;
import com.solnenix.jalvazo.model.web.radio.RadioListItem;
import com.solnenix.jalvazo.model.web.radio.RadioStationGenre;

import java.security.cert.CertificateException;

public class VoxGenresActivity extends VoxStationListActivity {


    @Override
    protected RequestResult fetchItems() throws CertificateException {
        return VOXRadiostationsApi.getGenres(this);
    }

    @Override
    protected void onItemChosen(RadioListItem listItem) {
        pickGenre((RadioStationGenre) listItem);
    }

    protected void pickGenre(RadioStationGenre genre)
    {
        StationSearchDialog.showDialog(this,this, null, genre.getId(), false);

    }
}
