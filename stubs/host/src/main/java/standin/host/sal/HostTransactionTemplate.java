package standin.host.sal;

import org.springframework.stereotype.Component;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

/**
 * Stand-in host: transactions. The host's stores (settings file, embedded database in auto-commit)
 * write each change at once, so the callback simply runs.
 */
@Component
public class HostTransactionTemplate implements TransactionTemplate {
    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
