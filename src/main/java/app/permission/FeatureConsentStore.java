/*
 * Keeps two persisted sets of feature permissions, those the user consented to and those
 * activated, in a lazily created single instance. The constructor reads both sets from one JSON
 * string in shared preferences. Every mutator changes a set and then rewrites the whole JSON
 * through toString, so stored state follows each change. Queries read only the in-memory sets, and
 * consent checks report true on devices below Android M.
 */
package app.permission;

import android.os.Build;

import app.device.PreferenceKey;
import app.time.PreferenceUtil;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.appfeaturepermissions.FeaturePermissionEnum;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureConsentStore
  {
  private final static Logger LOG = LoggerFactory.getLogger(FeatureConsentStore.class);

  private static FeatureConsentStore instance = null;

  /**
   * Only membership matters here, not order. Adding a feature that is already present leaves the
   * set unchanged, but the caller still saves.
   */
  private final Set<FeaturePermissionEnum> consentedFeatures = new HashSet<>();
  private final Set<FeaturePermissionEnum> activatedFeatures = new HashSet<>();

  private FeatureConsentStore()
    {
    loadFromPreferences();
    }

  public static FeatureConsentStore getInstance()
    {
    if (instance == null)
      {
      instance = new FeatureConsentStore();
      }
    return instance;
    }

  private void loadFromPreferences()
    {
    LOG.info("init BEGIN");
    consentedFeatures.clear();
    // On first run there is no stored value, so both sets stay empty.
    String jsonString = PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_USER_PROFILE, null);
    LOG.info(String.format("init read shared preferences for key '%s': '%s'", PreferenceKey.KEY_USER_PROFILE.getKeyString(), jsonString));

    if (jsonString != null)
      {
      // json formatted data came to us, take it apart; each list is read on its own
      try
        {
        // A JSONException in the consented list, such as a missing key, only skips that list. The
        // activated list below is still parsed from a fresh JSONObject.
        JSONObject jsonObject = new JSONObject(jsonString);

        JSONArray jsonArray = jsonObject.getJSONArray("ConsentedFeatures");
        if ((jsonArray != null) && (jsonArray.length() > 0))
        {
          for (int i = 0; i < jsonArray.length(); i++)
          {
            String s = jsonArray.getString(i);
            LOG.info(String.format("init sees value '%s' is '%s'", i, s));
            // Stored names are matched to enum constants ignoring case, so a name written in a
            // different case still maps to the same constant. Unknown names are logged and dropped
            // instead of failing the whole load.
            FeaturePermissionEnum fpEnum = FeaturePermissionEnum.getEnumCaseInsensitive(s);
            if (fpEnum == null)
            {
              LOG.error(String.format("init Unable to convert string '%s' to a feature permission enum", s));
            } else
            {
              LOG.error(String.format("init adding fpEnum '%s' to consented features list", fpEnum));
              consentedFeatures.add(fpEnum);
            }
          }

        }
        }
      catch (JSONException e)
        {
        LOG.error(String.format("init caught exception reading shared preferences for key '%s', jsonString '%s': '%s'", PreferenceKey.KEY_USER_PROFILE.getKeyString(), jsonString, e.getLocalizedMessage()));
        }

      try
        {
        JSONObject jsonObject = new JSONObject(jsonString);

        JSONArray jsonArray = jsonObject.getJSONArray("ActivatedFeatures");
        if ((jsonArray != null) && (jsonArray.length() > 0))
        {
          for (int i = 0; i < jsonArray.length(); i++)
          {
            String s = jsonArray.getString(i);
            LOG.info(String.format("init sees value '%s' is '%s'", i, s));
            FeaturePermissionEnum fpEnum = FeaturePermissionEnum.getEnumCaseInsensitive(s);
            if (fpEnum == null)
            {
              LOG.error(String.format("init Unable to convert string '%s' to a feature permission enum", s));
            } else
            {
              LOG.error(String.format("init adding fpEnum '%s' to consented features list", fpEnum));
              activatedFeatures.add(fpEnum);
            }
          }

        }
        }
      catch (JSONException e)
        {
        LOG.error(String.format("init caught exception reading shared preferences for key '%s', jsonString '%s': '%s'", PreferenceKey.KEY_USER_PROFILE.getKeyString(), jsonString, e.getLocalizedMessage()));
        }

      }
    LOG.info(String.format("init END, user has consented to these features: '%s'", consentedFeatures));
    }

  private void savePreferences()
    {
    // Both sets are written under the user profile key as the JSON text from toString, which is
    // the same shape loadFromPreferences reads back.
    PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_USER_PROFILE,this.toString());
    }

  /**
   * Builds an object with a ConsentedFeatures array and an ActivatedFeatures array of enum names.
   * HashSet iteration gives no fixed order within each array. A failed put is logged, and that key
   * is left out of the result.
   */
  private JSONObject toJson()
    {
    JSONObject jsonObject = new JSONObject();

    JSONArray jsonArray = new JSONArray();
    for (FeaturePermissionEnum feature: consentedFeatures)
      {
      jsonArray.put(feature.toString());
      }
    try
      {
      jsonObject.put("ConsentedFeatures",jsonArray);
      }
    catch (JSONException e)
      {
      LOG.error(String.format("toString exception putting JSONArray '%s' to JsonObject",jsonArray));
      }

    jsonArray = new JSONArray();
    for (FeaturePermissionEnum feature: activatedFeatures)
      {
      jsonArray.put(feature.toString());
      }
    try
      {
      jsonObject.put("ActivatedFeatures",jsonArray);
      }
    catch (JSONException e)
      {
      LOG.error(String.format("toString exception putting JSONArray '%s' to JsonObject",jsonArray));
      }

    return jsonObject;
    }

  public void activateFeature(FeaturePermissionEnum permission)
    {
    // Activation does not imply consent. The feature is added only to the activated set, and then
    // the whole state is persisted.
    activatedFeatures.add(permission);
    savePreferences();
    }

  public void consentToFeature(FeaturePermissionEnum permission)
    {
    consentedFeatures.add(permission);
    savePreferences();
    }

  public boolean hasConsentedTo(FeaturePermissionEnum permission)
    {
    LOG.debug(String.format("hasConsentedTo START for '%s'",permission.toString()));

    boolean rval = false;
    // Below Android M every permission counts as consented, whatever the set holds. From M on, a
    // feature passes only if consentToFeature recorded it and it has not been revoked since.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
      rval = consentedFeatures.contains(permission);
      }
    else
      {
      // pre-m, no permissions need to be granted by the user.
      rval = true;
      }

    LOG.debug(String.format("hasConsentedTo DONE for '%s', returning '%s'",permission,rval));

    return rval;
    }

  /**
   * Stops at the first feature without consent. An empty set returns true because the loop never
   * runs, and below Android M every call returns true.
   */
  public boolean hasConsentedToAll(Set<FeaturePermissionEnum> permissionSet)
    {
    boolean rval = true;
    for (FeaturePermissionEnum permission: permissionSet)
      {
      rval = hasConsentedTo(permission);
      if (! rval)
        {
        rval = false;
        break;
        }
      }
    return rval;
    }

  public void revokeFeature(FeaturePermissionEnum permission)
    {
    // Revoking clears both consent and activation before the single save, so a revoked feature
    // then reads as neither.
    consentedFeatures.remove(permission);
    activatedFeatures.remove(permission);
    savePreferences();
    }

  @Override
  public String toString()
    {
    JSONObject jsonObject = toJson();
    return (jsonObject != null ? jsonObject.toString() : "");
    }

  /**
   * Counts only the consented set and ignores the Android version check that hasConsentedTo
   * applies.
   */
  public int getConsentedCount()
    {
    return consentedFeatures.size();
    }

  /**
   * Unlike hasConsentedTo, this check does not depend on the Android version.
   */
  public boolean isActivated(FeaturePermissionEnum fpEnum)
    {
    return (activatedFeatures.contains(fpEnum));
    }
  }
