/*
 * Contract for creating, validating, finding, deleting, backing up and restoring API tokens held
 * as ApiTokenEntity records. The Active Objects Transactional annotation on the interface runs
 * each method call inside a transaction.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import net.java.ao.Entity;

import org.json.JSONObject;
import org.obredor.atlaskerb.config.ConfigNameSpaces;

@Transactional
public interface ApiTokenService {

    String addToken(String username, String tokenName, String description, long validFor);

    /**
     * The result is either an error message or the UserProfile that the request's token resolves
     * to.
     */
    Validation<String, UserProfile> validateApiToken(HttpServletRequestFacade req);

    List<ApiTokenEntity> findAllTokens();

    /** Allows streaming results instead of loading into memory and using filter.
     *
     */
    void streamAllTokens(Consumer<ApiTokenEntity> callback);

    ApiTokenEntity findTokenById(String id);

    boolean tokenExists(String secret);

    List<ApiTokenEntity> findTokensByUsername(String username);

    ApiTokenEntity findTokenByIdAndUsername(String id, String username);

    boolean isAnyApiTokensConfigured();

    boolean isApiTokenUserInAllowedGroups(String username);

    Long userGroupMaximumTimeRestriction(String username);

    /**
     * One delete overload takes a token entity and the other takes any Active Objects entity.
     */
    boolean delete(ApiTokenEntity entity);

    boolean delete(Entity entity);

    Option<String> createAndPersistToken(HttpServletRequestFacade request);

    /**
     * Returns a message on the left on failure, or a JSON object on the right on success.
     */
    Either<String, JSONObject> createAndPersistTokenJson(UserProfile userProfile, String tokenName, String description, long validForMillis);

    Option<ApiTokenEntity> findApiToken(String id);

    Option<ApiTokenEntity> findReadOnlyApiToken(String id);

    boolean requestHasApiToken(HttpServletRequestFacade req);

    String getAllTokensAsJsonForBackup();

    void restoreTokens(Properties props, Set<ConfigNameSpaces.ConfigSubset> subsets);

    boolean migrateOldSettings();

    boolean isProductInReadOnlyMode();

}
