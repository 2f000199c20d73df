/*
 * Returns the friends of the current friends configuration, falling back to an immutable empty
 * list when no configuration is available.
 */
package net.galbenia.ajax.service.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;

import java.util.Collections;
import java.util.List;

public class Friends {

   public static List<IFriend> getFriends() {
      FriendsConfig config = FriendsConfig.getFriendsConfig();
      if (config == null) {
         return Collections.emptyList();
      }
      return config.getFriends();
   }
}
