/*
 * Flattens a User into an Android Parcel and rebuilds it, so a User can pass through Parcel-based
 * transport via the Parceler ParcelWrapper contract. writeToParcel writes a presence int and then
 * calls writeUser, which emits every User field in one fixed order. The Parcel constructor,
 * reached through CREATOR, reads the presence int and calls readUser, which consumes the same
 * sequence in the same order. The two sides share nothing but the Parcel's read position, so
 * adding, removing or reordering a field on one side without the other shifts every later read and
 * corrupts the rebuilt object.
 */
package com.melrator.stream.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

@SuppressWarnings("ConstantConditions")
public class User$$Parcelable implements Parcelable, ParcelWrapper<User> {
  /**
   * The wrapped User; may be null, which writeToParcel encodes as -1 and the Parcel constructor
   * restores as null.
   */
  private User user;

  public User$$Parcelable(User user) {
    this.user = user;
  }

  @SuppressWarnings("ConstantConditions")
  @Override public void writeToParcel(Parcel parcel, int flags) {
    // Top-level marker: -1 for a null User, 1 otherwise; the Parcel constructor checks it before
    // deciding whether to call readUser.
    if (user == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeUser(user, parcel, flags);
    }
  }

  /**
   * Field order here must match readUser exactly. Primitive ints are written bare. Boxed values
   * get a marker int (-1 for null, 1 for present) and their payload follows only when present.
   * Lists write their size, or -1 for null, then one string per element. Strings rely on
   * Parcel.writeString, which accepts null.
   */
  private void writeUser(User user, Parcel parcel, int flags) {
    // A null list writes -1 while an empty list writes 0, so readUser can tell null from empty.
    // Example: a list of two strings writes 2 followed by the two strings.
    if (user.socialProviders == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(user.socialProviders.size());
      for (String string : user.socialProviders) {
        parcel.writeString(string);
      }
    }
    parcel.writeString(user.googleId);
    parcel.writeInt(user.subscribedToCount);
    if (user.totalLikeCount == null) {
      parcel.writeInt(-1);
    }  else {
      parcel.writeInt(1);
      parcel.writeLong(user.totalLikeCount);
    }
    // A present Boolean becomes two ints: true writes 1 then 1, and false writes 1 then 0. A null
    // Boolean writes only -1, with no payload int.
    if (user.isModerator == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.isModerator ? 1 : 0));
    }
    parcel.writeInt(user.subscribedByCount);
    if (user.blockedCount == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt(user.blockedCount);
    }
    if (user.isVerified == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.isVerified ? 1 : 0));
    }
    if (user.isSuper == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.isSuper ? 1 : 0));
    }
    parcel.writeString(user.displayName);
    parcel.writeInt(user.totalStreamsLiked);
    if (user.shadowBanned == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.shadowBanned ? 1 : 0));
    }
    parcel.writeInt(user.totalDislikes);
    parcel.writeString(user.language);
    if (user.hasPassword == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.hasPassword ? 1 : 0));
    }
    parcel.writeInt(user.totalStreamsFlagged);
    parcel.writeString(user.twitterId);
    parcel.writeString(user.aboutMe);
    parcel.writeString(user.password);
    if (user.sendEmailSubscribeNotifications == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.sendEmailSubscribeNotifications ? 1 : 0));
    }
    parcel.writeString(user.fbId);
    if (user.checked == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.checked ? 1 : 0));
    }
    if (user.disabled == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.disabled ? 1 : 0));
    }
    parcel.writeInt(user.totalStreamFlags);
    parcel.writeString(user.id);
    if (user.banned == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.banned ? 1 : 0));
    }
    parcel.writeInt(user.totalStreamsDisliked);
    if (user.isSessionUserSubscribed == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.isSessionUserSubscribed ? 1 : 0));
    }
    parcel.writeString(user.email);
    parcel.writeInt(user.totalStreamsCreated);
    if (user.isSessionUserBlocked == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.isSessionUserBlocked ? 1 : 0));
    }
    if (user.sendPushSubscribeNotifications == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.sendPushSubscribeNotifications ? 1 : 0));
    }
    // Declared as a List on User but written with the same size-prefixed scheme as
    // socialProviders; readUser rebuilds it as an ArrayList.
    if (user.androidDeviceTokens == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(user.androidDeviceTokens.size());
      for (String string : user.androidDeviceTokens) {
        parcel.writeString(string);
      }
    }
    if (user.sendPushNotifications == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.sendPushNotifications ? 1 : 0));
    }
    parcel.writeInt(user.totalUserFlags);
    parcel.writeString(user.created);
    if (user.sendEmailNotifications == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.sendEmailNotifications ? 1 : 0));
    }
    parcel.writeString(user.profilePicUrl);
    if (user.isAccountVerified == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeInt((user.isAccountVerified ? 1 : 0));
    }
    parcel.writeString(user.location);
    parcel.writeInt(user.totalLikes);
    parcel.writeString(user.region);
    parcel.writeString(user.updated);
    parcel.writeString(user.username);
  }

  /**
   * Nothing written here is a file descriptor, so no content flags are reported.
   */
  @Override public int describeContents() {
    return 0;
  }

  @SuppressWarnings("ConstantConditions")
  public static final Creator<User$$Parcelable> CREATOR = new Creator<User$$Parcelable>() {
    @Override public User$$Parcelable createFromParcel(Parcel parcel) {
      return new User$$Parcelable(parcel);
    }

    @Override public User$$Parcelable[] newArray(int size) {
      return new User$$Parcelable[size];
    }
  };

  @SuppressWarnings("ConstantConditions")
  public User$$Parcelable(Parcel parcel) {
    User user;
    // Consumes the top-level marker written by writeToParcel; any value other than -1 means a User
    // follows.
    if (parcel.readInt() == -1) {
      user = null;
    } else {
      user = readUser(parcel);
    }
    this.user = user;
  }

  // Each nullable value is preceded by a marker int: negative means null
  private User readUser(Parcel parcel) {
    // Starts from a default-constructed User, so the fields read below overwrite the constructor
    // defaults. A null marker for blockedCount therefore replaces its default 0 with null.
    User user = new User();
    int socialProvidersSize = parcel.readInt();
    // A negative size yields a null list and skips the loop; a size of 0 yields an empty list.
    java.util.ArrayList<java.lang.String> list = socialProvidersSize < 0 ? null : new java.util.ArrayList<String>();
    if (socialProvidersSize >= 0) {
      for (int i = 0; i < socialProvidersSize; i++) {
        list.add(parcel.readString());
      }
    }
    user.socialProviders = list;
    user.googleId = parcel.readString();
    user.subscribedToCount = parcel.readInt();
    int totalLikeCountMarker = parcel.readInt();
    // The payload long is read only when the marker is non-negative, matching writeUser, which
    // writes no payload for null.
    Long totalLikeCount = (totalLikeCountMarker < 0) ? null : parcel.readLong();
    user.totalLikeCount = totalLikeCount;
    int isModeratorMarker = parcel.readInt();
    // Any payload other than 1 decodes as false. Example: marker 1 then 0 gives Boolean.FALSE,
    // while marker -1 gives null without consuming another int.
    Boolean isModerator = (isModeratorMarker < 0) ? null : parcel.readInt() == 1;
    user.isModerator = isModerator;
    user.subscribedByCount = parcel.readInt();
    int blockedCountMarker = parcel.readInt();
    Integer blockedCount = (blockedCountMarker < 0) ? null : parcel.readInt();
    user.blockedCount = blockedCount;
    int isVerifiedMarker = parcel.readInt();
    Boolean isVerified = (isVerifiedMarker < 0) ? null : parcel.readInt() == 1;
    user.isVerified = isVerified;
    int isSuperMarker = parcel.readInt();
    Boolean isSuper = (isSuperMarker < 0) ? null : parcel.readInt() == 1;
    user.isSuper = isSuper;
    user.displayName = parcel.readString();
    user.totalStreamsLiked = parcel.readInt();
    int shadowBannedMarker = parcel.readInt();
    Boolean shadowBanned = (shadowBannedMarker < 0) ? null : parcel.readInt() == 1;
    user.shadowBanned = shadowBanned;
    user.totalDislikes = parcel.readInt();
    user.language = parcel.readString();
    int hasPasswordMarker = parcel.readInt();
    Boolean hasPassword = (hasPasswordMarker < 0) ? null : parcel.readInt() == 1;
    user.hasPassword = hasPassword;
    user.totalStreamsFlagged = parcel.readInt();
    user.twitterId = parcel.readString();
    user.aboutMe = parcel.readString();
    user.password = parcel.readString();
    int sendEmailSubscribeMarker = parcel.readInt();
    Boolean sendEmailSubscribeNotifications = (sendEmailSubscribeMarker < 0) ? null : parcel.readInt() == 1;
    user.sendEmailSubscribeNotifications = sendEmailSubscribeNotifications;
    user.fbId = parcel.readString();
    int checkedMarker = parcel.readInt();
    Boolean checked = (checkedMarker < 0) ? null : parcel.readInt() == 1;
    user.checked = checked;
    int disabledMarker = parcel.readInt();
    Boolean disabled = (disabledMarker < 0) ? null : parcel.readInt() == 1;
    user.disabled = disabled;
    user.totalStreamFlags = parcel.readInt();
    user.id = parcel.readString();
    int bannedMarker = parcel.readInt();
    Boolean banned = (bannedMarker < 0) ? null : parcel.readInt() == 1;
    user.banned = banned;
    user.totalStreamsDisliked = parcel.readInt();
    int sessionUserSubscribedMarker = parcel.readInt();
    Boolean isSessionUserSubscribed = (sessionUserSubscribedMarker < 0) ? null : parcel.readInt() == 1;
    user.isSessionUserSubscribed = isSessionUserSubscribed;
    user.email = parcel.readString();
    user.totalStreamsCreated = parcel.readInt();
    int sessionUserBlockedMarker = parcel.readInt();
    Boolean isSessionUserBlocked = (sessionUserBlockedMarker < 0) ? null : parcel.readInt() == 1;
    user.isSessionUserBlocked = isSessionUserBlocked;
    int sendPushSubscribeMarker = parcel.readInt();
    Boolean sendPushSubscribeNotifications = (sendPushSubscribeMarker < 0) ? null : parcel.readInt() == 1;
    user.sendPushSubscribeNotifications = sendPushSubscribeNotifications;
    int deviceTokensSize = parcel.readInt();
    // Rebuilt as an ArrayList even though the field is typed as List.
    java.util.ArrayList<java.lang.String> deviceTokens = deviceTokensSize < 0 ? null : new java.util.ArrayList<String>();
    if (deviceTokensSize >= 0) {
      for (int i = 0; i < deviceTokensSize; i++) {
        deviceTokens.add(parcel.readString());
      }
    }
    user.androidDeviceTokens = deviceTokens;
    int sendPushMarker = parcel.readInt();
    Boolean sendPushNotifications = (sendPushMarker < 0) ? null : parcel.readInt() == 1;
    user.sendPushNotifications = sendPushNotifications;
    user.totalUserFlags = parcel.readInt();
    user.created = parcel.readString();
    int sendEmailMarker = parcel.readInt();
    Boolean sendEmailNotifications = (sendEmailMarker < 0) ? null : parcel.readInt() == 1;
    user.sendEmailNotifications = sendEmailNotifications;
    user.profilePicUrl = parcel.readString();
    int accountVerifiedMarker = parcel.readInt();
    Boolean isAccountVerified = (accountVerifiedMarker < 0) ? null : parcel.readInt() == 1;
    user.isAccountVerified = isAccountVerified;
    user.location = parcel.readString();
    user.totalLikes = parcel.readInt();
    user.region = parcel.readString();
    user.updated = parcel.readString();
    user.username = parcel.readString();
    return user;
  }

  @Override
  public User getParcel() {
    return user;
  }
}
