/*
 * Persists a map from string keys to permission opt choices in shared preferences, held by a
 * lazily created single instance. The constructor loads the saved JSON object once. Each setGrant
 * updates the synchronized map and immediately rewrites the whole object, so stored data follows
 * every change.
 */
package app.permission;

import com.dalvador.client.SavvyConnectApplication;

import app.device.PreferenceKey;
import app.time.PreferenceUtil;

import permission.PermissionOptListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionGrantStore
  {
  private static PermissionGrantStore instance = null;

  private final Map<String, PermissionOptListener.OptType>
    grants = Collections.synchronizedMap(new HashMap<String, PermissionOptListener.OptType>());

  private PermissionGrantStore()
    {
    loadGrants();
    }

  public static PermissionGrantStore getInstance()
    {
    if (instance == null)
      {
      instance = new PermissionGrantStore();
      }
    return instance;
    }

  private void loadGrants()
    {
    String jsonStr = PreferenceUtil.getString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_PERMISSION_GRANTS, null);
    if (jsonStr != null)
      {
      try
        {
        // json formatted data came to us, take it apart
        JSONObject jsonObject = new JSONObject(jsonStr);
        if (jsonObject.length() > 0)
          {
          // Values are stored by saveGrants as OptType constant names and are turned back into
          // constants with valueOf. A malformed string raises JSONException, and loading then
          // stops silently, leaving the map empty or partly filled.
          Iterator<String> keyNames = jsonObject.keys();
          while (keyNames.hasNext())
            {
            String key = keyNames.next();
            String val = jsonObject.getString(key);
            grants.put(key, PermissionOptListener.OptType.valueOf(val));
            }
          }
        }
      catch (JSONException e)
        {
        }
      }
    }

  private void saveGrants()
    {
    // save the permissions grants so they are persistent
    JSONObject jsonObject = new JSONObject();
    if (grants.size() > 0)
      synchronized (grants)
      {
      for (Map.Entry<String, PermissionOptListener.OptType> entry : grants.entrySet())
        {
        try
          {
          jsonObject.put(entry.getKey(), entry.getValue().toString());
          }
        catch (JSONException e)
          {
          }
        }
      }
    // With no grants this writes an empty object, replacing any grants stored earlier.
    PreferenceUtil.setString(SavvyConnectApplication.getAppContext(), PreferenceKey.KEY_PERMISSION_GRANTS,jsonObject.toString());
    }

  public void setGrant(String key, PermissionOptListener.OptType val)
    {
    grants.put(key, val);
    saveGrants();
    }

  public PermissionOptListener.OptType getGrant(String key)
    {
    // Returns null for a key that was never set.
    return grants.get(key);
    }
  }
