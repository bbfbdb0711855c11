/*
 * Defines the interactor side of the manage account screen. It covers requests to rename, fetch
 * user info, delete or log out, and a local account update that returns the stored result. Its
 * listener receives the results of the asynchronous requests, with a separate callback for a
 * failed deletion.
 */
package com.solnenix.jalvazo.ui.profile.manage_account;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

public interface ManageAccountContract
{
    interface ManageAccountListener
    {
        void onError(String message);
        void onAccountDeleted();
        void onUserInfoFetched(UserInfo userInfo);
        void onDeleteFailed();
        void onNameChanged(String name);
    }

    void unregister();
    void register();
    void changeName(AccountVO account, String name);
    void fetchUserInfo(AccountVO account);
    void logout();
    void deleteAccount(AccountVO account, String password);
    AccountVO updateAccount(AccountVO account, String name, String email);
    void setListener(ManageAccountListener listener);
}
