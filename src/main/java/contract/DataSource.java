/*
 * Contract for a named source whose values arrive as an asynchronous task.
 */
package contract;

import com.google.android.gms.tasks.Task;

public interface DataSource {
    Task<String> getValues();

    void addListener(Listener listener);

    String getName();

    interface Listener {}
}
