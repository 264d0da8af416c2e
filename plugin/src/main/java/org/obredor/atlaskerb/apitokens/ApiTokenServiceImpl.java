/*
 * Manages API tokens stored through ActiveObjects. Each token gets a random secret that the caller
 * sees once, while only a salted SHA-512 hash and its salt are saved. Requests are authenticated
 * from either an Authorization header with a token scheme or basic auth whose password is a token.
 * A matched token then passes IP, group and expiry checks, and the accepted profile is cached as a
 * request attribute for the rest of that request. Migration, backup and restore move rows between
 * ApiTokenEntity and two older entity tables, choosing the table from config versions.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;
import com.obtetro.jsonmapping.JsonMapping;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.ActiveObjectsException;
import net.java.ao.Entity;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.utils.DateTimeUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApiTokenServiceImpl implements ApiTokenService {
    /**
     * Request attribute where validateUserProfileAndApiToken stores an accepted UserProfile.
     * validateApiToken returns that profile at once when it is present, so validating again in the
     * same request does no hashing or database work.
     */
    private static final String AUTHORIZED_API_TOKEN_PROFILE = "authorized_api_token_profile";
    /**
     * validFor value meaning the duration comes in days from the userMaxValidForCustom parameter
     * instead; createAndPersistToken passes those days through convertDaysToMillis.
     */
    private static final String VALID_FOR_CUSTOM_CODE = "custom";
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final ActiveObjects ao;
    /**
     * One generator serves both the token secrets and the 16-byte salts.
     */
    private final SecureRandom secureRandom;
    private final UserManager userManager;
    private final KerbConfManager kerbConfManager;

    /**
     * Resolved once from the factory in the constructor, then used for group membership and
     * read-only mode checks.
     */
    private final HostApp hostApp;
    private final TransactionTemplate transaction;
    private final AuditLogFacade auditLogFacade;
    private final JsonWrapper jsonWrapper;

    @Inject
    public ApiTokenServiceImpl(
            @ComponentImport ActiveObjects activeObjects,
            @ComponentImport UserManager userManager,
            @ComponentImport TransactionTemplate transactionTemplate,
            KerbConfManager kerbConfManager,
            HostAppFactory hostApp,
            AuditLogFacade auditLogFacade,
            JsonWrapper jsonWrapper) {

        this.ao = activeObjects;
        this.userManager = userManager;
        this.secureRandom = new SecureRandom();
        this.kerbConfManager = kerbConfManager;
        this.hostApp = hostApp.getInstance();
        this.transaction = transactionTemplate;
        this.auditLogFacade = auditLogFacade;
        this.jsonWrapper = jsonWrapper;
    }

    @Override
    public String addToken(String username, String tokenName, String description, long validFor) {
        // Passing null salt and hash makes addToken generate both. The result is the plain secret,
        // or null when creation failed; that failure is logged in addTokenAndGetSecret.
        return addTokenAndGetSecret(username, tokenName, description, validFor, null, null);
    }

    /**
     * Keeps a failure as a Try so that createAndPersistTokenJson can turn it into an error
     * message, and on success can read the saved entity's ID and createdAt.
     */
    private Try<Tuple2<String, ApiTokenEntity>> addTokenAndGetSecretAndObject(String username, String tokenName, String description, long validFor) {
        return addToken(username, tokenName, description, validFor, null, null);
    }

    private String addTokenAndGetSecret(String username, String tokenName, String description, long validFor, byte[] salt, byte[] hashedSecret) {
        // A failure is logged here, and the pair is then reduced to the secret, which is all that
        // callers of the public addToken get.
        Try<String> maybeSecret = addToken(username, tokenName, description, validFor, salt, hashedSecret)
                .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-UVBDEW0QM7", "Failed to create API token:"), throwable))
                .map(Tuple2::_1);

        return maybeSecret.getOrNull();
    }

    /**
     * Copies an old token's fields, including its original createdAt, salt and hash, so existing
     * secrets keep validating. Failures are logged here and then rethrown.
     */
    private void migrateToken(Class<?> apiTokenClass, String username, String tokenName, String description, long createdAt, long validFor, String saltBase64, String hashedSecretBase64) {
        // Because the final get throws, migrateOldSettings deletes an old row only after its copy
        // was saved. The first failure also ends the migration loop.
        Try.of(() -> ao.create(ApiTokenEntity.class))
                .map(apiToken -> {
                    apiToken.setTokenName(tokenName);
                    apiToken.setUsername(username);
                    apiToken.setCreatedAt(createdAt);
                    apiToken.setValidFor(validFor);

                    // A null description is stored as an empty string, the same way addToken does
                    // it.
                    apiToken.setDescription(Option.of(description).getOrElse(""));

                    apiToken.setHashed(hashedSecretBase64);
                    apiToken.setSalt(saltBase64);

                    return apiToken;
                })
                .onSuccess(apiToken -> log.info("Migrating API token with ID " + apiToken.getID()))
                .flatMapTry(apiToken -> Try.run(apiToken::save))
                .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-ISVYUZW5MV", "Encountered an error during migration of API token: "), throwable))
                .onSuccess(ignored -> log.info("Successfully migrated {}",
                        Option.of(apiTokenClass)
                                .map(Class::getName)
                                .getOrElse("Old KSSO api token")))
                .get();
    }

    private Try<Tuple2<String, ApiTokenEntity>> addToken(String username, String alias, String description, long validFor, byte[] salt, byte[] hashedSecret) {
        // 640 bits is 80 random bytes. Base32 turns every 5 bytes into 8 characters, so the secret
        // is 16 × 8 = 128 characters with no padding.
        int bitsOfEntropy = 640;
        int bytesOfEntropy = bitsOfEntropy / 8;

        String secret = BaseEncoding.base32().encode(generateSecret(bytesOfEntropy));
        // When a caller supplies both salt and hash, they are stored unchanged. Otherwise a fresh
        // 16-byte salt is generated and the new secret is hashed with it.
        if (salt == null || hashedSecret == null) {
            salt = generateSalt();
            hashedSecret = hash(secret, salt);
        }
        // The entity keeps salt and hash as strings, so both are Base64 encoded here; isValidHash
        // decodes them back into bytes before comparing.
        String saltBase64 = Base64.getEncoder().encodeToString(salt);
        String hashedSecretBase64 = Base64.getEncoder().encodeToString(hashedSecret);

        // Creating, filling and saving the row all run inside one Try, so any exception becomes a
        // logged failure. On success the plain secret is paired with the saved entity, and the
        // secret itself is never written to the row.
        return Try.of(() -> ao.create(ApiTokenEntity.class))
                .map(apiToken -> {
                    apiToken.setTokenName(alias);
                    apiToken.setUsername(username);
                    // createdAt plus validFor is the expiry instant used by isExpired and returned
                    // as expiresAtMillis by createAndPersistTokenJson.
                    apiToken.setCreatedAt(System.currentTimeMillis());
                    apiToken.setValidFor(validFor);

                    apiToken.setDescription(Option.of(description).getOrElse(""));

                    apiToken.setHashed(hashedSecretBase64);
                    apiToken.setSalt(saltBase64);

                    return apiToken;
                })
                .andThenTry(apiToken -> apiToken.save())
                .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-QDB8DFQUFO", "Encountered an error during creation of API token: "), throwable))
                .onSuccess(apiToken -> log.info("Successfully created API token with ID " + apiToken.getID() + " and description " + apiToken.getTokenName()))
                .map(token -> Tuple.of(secret, token));
    }

    @Override
    public boolean isAnyApiTokensConfigured() {
        // Counts ApiTokenEntity rows only; rows still in the older token tables are not included.
        return ao.count(ApiTokenEntity.class) > 0;
    }

    @Override
    public List<ApiTokenEntity> findAllTokens() {
        // Sorted newest first by ID. Any lookup failure is logged and gives an empty list, so
        // callers cannot tell an error apart from having no tokens.
        return Try.of(() -> Lists.newArrayList(ao.find(ApiTokenEntity.class, Query.select().order("ID DESC"))))
                .onFailure(t -> log.warn("Unable to find API tokens: ", t))
                .getOrElse(new ArrayList<>());
    }

    @Override
    public void streamAllTokens(Consumer<ApiTokenEntity> consumer) {
        // Only the listed columns are selected, newest first. A failure is logged and not
        // rethrown, so the consumer may simply receive fewer calls or none.
        Try.run(() -> ao.stream(ApiTokenEntity.class, Query.select("ID, ALIAS, USERNAME, VALID_FOR, CREATED_AT, DESCRIPTION").order("ID DESC"), consumer::accept))
                .onFailure(t -> log.warn("Unable to stream API tokens: ", t));
    }


    @Override
    public boolean tokenExists(String secret) {
        // An AtomicReference holds the answer because the lambda can only capture effectively
        // final locals. The stream keeps going after a match, so every stored row is hashed.
        AtomicReference<Boolean> exists = new AtomicReference<>();
        exists.set(false);

        try {
            // Each stored token is hashed with its own salt, since a salted hash cannot be looked
            // up by value. The cost therefore grows with the number of tokens.
            ao.stream(ApiTokenEntity.class, token -> {
                if (isValidHash(token, secret)) {
                    exists.set(true);
                }
            });
        } catch (Throwable t) {
            // Any error, including one thrown while hashing, leaves the answer false.
            log.warn("Unable to check API token existence: ", t);
        }

        return exists.get();
    }

    @Override
    public boolean migrateOldSettings() {
        // runningVersion only appears in log messages.
        String runningVersion = KerbConfManager.getRunningKssoVersion().stringValue;
        boolean isUpdateFromBeforeVersion43 = isUpdateFromBeforeV43();
        boolean isUpdateFromBeforeV570 = isUpdateFromBeforeV570();

        // The pre-4.3 check is tested first. When both checks are true, only ApiToken rows are
        // converted in this call.
        if (isUpdateFromBeforeVersion43) {
            // A count that throws is taken as zero, so the method then reports success without
            // converting anything.
            int count = Try.of(() -> transaction.execute(() -> ao.count(ApiToken.class))).getOrElse(0);
            if (count==0)  {
                log.info("No v4 API tokens to convert");
                return true;
            }

            List<ApiToken> oldTokens = fetchPreV_4_3_Tokens();
            log.info("Upgrading {} tokens to new format.", oldTokens.size());
            try {
                for (ApiToken old : oldTokens) {
                    // Old rows store a user key string, which is turned into a username, or into
                    // "<unknown>" when no profile with a non-blank name matches.
                    String username = extractUsername(old.getUserKey());

                    // ApiToken rows hold raw salt and hash bytes, so they are Base64 encoded to
                    // match the string columns. The original createdAt is kept, so expiry is
                    // unchanged.
                    migrateToken(ApiToken.class, username, old.getAlias(), "",
                            old.getCreatedAt(), old.getValidFor(),
                            Base64.getEncoder().encodeToString(old.getSalt()),
                            Base64.getEncoder().encodeToString(old.getHashed()));

                    // Reached only after migrateToken returned normally, so a row whose copy
                    // failed stays in the old table.
                    ao.delete(old);
                }
                log.info("Successfully converted old tokens from pre-version 4.3.1");
                return true;
            } catch (ActiveObjectsException e) {
                log.error("Unable to convert old API tokens pre-version 4.3.1, encountered a database issue: ", e);

            } catch (Exception e) {
                log.error("Something went wrong while converting old API tokens pre-version 4.3.1: ", e);
            }
            // Reached only when a catch block ran. Rows converted before the failure stay
            // converted, and their old rows stay deleted.
            return false;
        } else if (isUpdateFromBeforeV570) {
            int count = Try.of(() -> transaction.execute(() -> ao.count(ApiTokenObject.class))).getOrElse(0);
            if (count==0)  {
                log.info("No ApiTokenObjects to convert");
                return true;
            }
            List<ApiTokenObject> oldTokens = fetchPreV_5_7_Tokens();
            log.info("Upgrading {} ApiTokenObjects to new format compatible with version" + runningVersion, oldTokens.size());
            try {
                for (ApiTokenObject old : oldTokens) {
                    String username = extractUsername(old.getUserKey());

                    // ApiTokenObject already stores salt and hash as Base64 strings, so they are
                    // passed through without re-encoding.
                    migrateToken(ApiTokenObject.class, username, old.getAlias(), "",
                            old.getCreatedAt(), old.getValidFor(), old.getSalt(), old.getHashed());

                    ao.delete(old);
                }
                log.info("Successfully converted ApiTokenObjects to version " + runningVersion);
                return true;
            } catch (ActiveObjectsException e) {
                log.error("Unable to convert old API tokens to version" + runningVersion + "encountered a database issue: ", e);

            } catch (Exception e) {
                log.error("Something went wrong while converting old API tokens to version " + runningVersion, e);
            }
            return false;
        }

        log.info("No need to update Obredor SSO Enterprise API tokens. Skipping conversion.");
        return true;
    }

    /**
     * Both upgrade checks compare the saved config version, or Version.empty() when none is saved,
     * against the running version.
     */
    private boolean isUpdateFromBeforeV570() {
        return KssoUpgradeManager.isUpdateApiTokenFromBeforeVersion57(kerbConfManager.getSavedKssoConfigVersion().getOrElse(Version.empty()), KerbConfManager.getRunningKssoVersion());
    }

    private boolean isUpdateFromBeforeV43() {
        return KssoUpgradeManager.isUpdateApiTokenFromBeforeVersion43(kerbConfManager.getSavedKssoConfigVersion().getOrElse(Version.empty()), KerbConfManager.getRunningKssoVersion());
    }

    private List<ApiToken> fetchPreV_4_3_Tokens() {
        // Oldest first, turned into a java.util.List by way of a vavr List. Any failure gives an
        // empty list, but only ActiveObjectsException is logged.
        return Try.of(() -> ao.find(ApiToken.class, Query.select().order("ID ASC")))
                .map(io.vavr.collection.List::of)
                .map(io.vavr.collection.List::asJava)
                .onFailure(throwable -> {
                    if (throwable instanceof ActiveObjectsException) {
                        log.warn("Could not find old API tokens." +
                                "This might be because there were no API tokens to convert in a certain version, or that the table does not exist. Stacktrace:", throwable);
                    }
                })
                .getOrElse(ArrayList::new);
    }

    private List<ApiTokenObject> fetchPreV_5_7_Tokens() {
        // Same pattern as fetchPreV_4_3_Tokens, applied to the ApiTokenObject table.
        return Try.of(() -> ao.find(ApiTokenObject.class, Query.select().order("ID ASC")))
                .map(io.vavr.collection.List::of)
                .map(io.vavr.collection.List::asJava)
                .onFailure(throwable -> {
                    if (throwable instanceof ActiveObjectsException) {
                        log.warn("Could not find old ApiTokenObjects." +
                                "This might be because there were no ApiTokenObjects to convert in a certain version, or that the table does not exist. Stacktrace:", throwable);
                    }
                })
                .getOrElse(ArrayList::new);
    }

    @Override
    public List<ApiTokenEntity> findTokensByUsername(String username) {
        // Unlike findAllTokens, this query runs inside a SAL transaction. A failure is logged and
        // gives an empty list, newest token first otherwise.
        return Try.of(() -> {
                    log.debug("Executing transaction - searching for tokens for user " + username);
                    return Lists.newArrayList(transaction.execute(() -> ao.find(ApiTokenEntity.class, Query.select().where("USERNAME = ?", username).order("ID DESC"))));
                })
                .onFailure(t -> log.error("Failed to find tokens for user: ", t))
                .onSuccess(t -> log.debug("Successfully search for tokens for user " + username))
                .getOrElse(new ArrayList<>());
    }

    @Nullable
    @Override
    public ApiTokenEntity findTokenByIdAndUsername(String id, String username) {
        // Filtering on username as well means a user can only fetch a token they own. A
        // non-numeric id makes parseInt throw inside the Try, which ends as an empty array.
        ApiTokenEntity[] apiTokenObjects =
                Try.of(() -> ao.find(ApiTokenEntity.class, Query.select().where("ID = ? AND USERNAME = ?", Integer.parseInt(id), username).order("ID DESC")))
                        .onFailure(t -> log.error(String.format("Failed to find tokens for id %s and username %s: ", id, username), t))
                        .onSuccess(t -> log.debug(String.format("Successfully searched for tokens for user %s", username)))
                        .getOrElse(new ApiTokenEntity[0]);

        // ID is the primary key, so at most one row can match. No match, or any failure, returns
        // null.
        if (apiTokenObjects.length == 1) {
            return apiTokenObjects[0];
        }

        return null;
    }

    @Nullable
    @Override
    public ApiTokenEntity findTokenById(String id) {
        // A null id returns null right away; a non-numeric one fails in parseInt and also ends as
        // null, without logging.
        if (id == null) {
            return null;
        }
        ApiTokenEntity[] apiTokenObjects =
                Try.of(() -> ao.find(ApiTokenEntity.class, Query.select().where("ID = ?", Integer.parseInt(id)).order("ID DESC")))
                        .getOrElse(new ApiTokenEntity[0]);

        if (apiTokenObjects.length == 1) {
            return apiTokenObjects[0];
        }

        return null;
    }

    @Override
    public boolean delete(ApiTokenEntity token) {
        try {
            // The delete runs in a transaction. Any exception, from the delete or from the
            // transaction itself, is logged and gives false instead of propagating.
            return transaction.execute(() -> {
                ao.delete(token);
                return true;
            });
        } catch (Exception e) {
            log.warn(ErrorUtils.createErrorMessage("KSSO-3PYAINXRYT", "Encountered an error while deleting API token: "), e);
            return false;
        }
    }

    @Override
    public boolean delete(Entity token) {
        try {
            return transaction.execute(() -> {
                ao.delete(token);
                return true;
            });
        } catch (Exception e) {
            log.warn(ErrorUtils.createErrorMessage("KSSO-3PYAINXRYT", "Encountered an error while deleting API token: "), e);
            return false;
        }
    }

    private boolean isInAllowedGroups(String username, List<String> allowedUserGroups) {
        if (username == null) return false;
        return allowedUserGroups.stream().anyMatch(g -> hostApp.isUserInGroup(username, g));
    }

    @Override
    public Validation<String, UserProfile> validateApiToken(HttpServletRequestFacade request) {
        // A profile is present here only after an earlier successful validation in this same
        // request.
        UserProfile userProfileInRequest = (UserProfile) request.getAttribute(AUTHORIZED_API_TOKEN_PROFILE);
        if (userProfileInRequest != null) {
            return Validation.valid(userProfileInRequest);
        }

        log.debug("Obtaining credentials from header");
        // Header path: the secret is matched against every stored token regardless of owner, and
        // the owner's profile must still exist.
        if (isTokenScheme(request)) {
            String token = getApiTokenFromHeader(request);
            // findReadOnlyApiToken hashes the secret against each row and keeps the last match it
            // streams.
            Option<ApiTokenEntity> maybeToken = findReadOnlyApiToken(token);

            if (maybeToken.isDefined()) {
                UserProfile userProfile = userManager.getUserProfile(maybeToken.get().getUsername());
                if (userProfile != null) {
                    return validateUserProfileAndApiToken(request, userProfile, maybeToken.get());
                } else {
                    return Validation.invalid("No user profile found for user " + maybeToken.get().getUsername());
                }
            } else {
                // loggableToken shows at most the first and last two characters, so the secret is
                // never written whole to the result.
                return Validation.invalid("Token " + loggableToken(token) + " not found");
            }
        } else {
            // Basic auth path: the password is treated as a token secret and compared only with
            // tokens owned by the given username.
            Option<Tuple2<String, String>> userNameAndToken = getUserNameAndToken(request);
            if (userNameAndToken.isDefined()) {
                log.debug("Found token with basic auth");
                String username = userNameAndToken.get()._1();
                String token = userNameAndToken.get()._2();

                if (username != null && token != null) {
                    UserProfile userProfile = userManager.getUserProfile(username);

                    // The token is looked up before the profile is checked, so a missing token is
                    // reported ahead of a missing profile.
                    Option<ApiTokenEntity> maybeToken = getApiToken(username, token);
                    if (!maybeToken.isDefined()) {
                        return Validation.invalid("Token " + loggableToken(token) + " not found");
                    } else if (userProfile == null) {
                        return Validation.invalid("No user profile found for user " + username);

                    } else {
                        return validateUserProfileAndApiToken(request, userProfile, maybeToken.get());
                    }
                } else {
                    return Validation.invalid("Missing user or token in basic auth");
                }
            }
        }
        // Reached when the header has no token scheme and no basic auth credentials were found.
        log.debug("Invalid API token or basic auth with password");
        return Validation.invalid("Invalid API token or basic auth with password");
    }

    private String getApiTokenFromHeader(HttpServletRequestFacade request) {
        // The header is split on whitespace. "ksso-token ABC" gives two parts and returns ABC,
        // while "ksso-token A B" has three parts and returns null, as does any other scheme.
        // Schemes compare case-insensitively, and a null additional key never matches a non-null
        // part.
        String header = request.getHeader("Authorization");
        String[] parts = header.split("\\s+");
        String additionalKey = kerbConfManager.getAdditionalBearerKey();
        if ((StringUtils.equalsIgnoreCase(parts[0], "ksso-token") || StringUtils.equalsIgnoreCase(parts[0], additionalKey)) && parts.length == 2) {
            return parts[1];
        }
        return null;
    }

    private boolean isTokenScheme(HttpServletRequestFacade request) {
        String header = request.getHeader("Authorization");
        // Prefix match, ignoring case, so "ksso-tokenX" also counts here; getApiTokenFromHeader
        // then requires the exact scheme and returns null for it.
        if (StringUtils.startsWithIgnoreCase(header, "ksso-token")) {
            log.debug("Found token name ksso-token in header");
            return true;
        } else if (kerbConfManager.getAdditionalBearerKey() != null) {
            if (StringUtils.startsWithIgnoreCase(header, kerbConfManager.getAdditionalBearerKey())) {
                log.debug("Found token name " + kerbConfManager.getAdditionalBearerKey() + " in header");
                return true;
            }
        }
        return false;
    }

    /**
     * All three checks run even when one fails, so the reason lists every failed check. For
     * example, a blocked IP with an expired token gives "IP restrictions, expired token".
     */
    Validation<String, UserProfile> validateUserProfileAndApiToken(HttpServletRequestFacade request, UserProfile userProfile, ApiTokenEntity token) {
        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
        String ipAddress = kerbConfManager.getRemoteIpAddress(request);
        boolean requestHasValidIpAddress = ipRestrictionConfig.getApiTokenFilter().isRemoteAddressEnabled(ipAddress);
        boolean isUserInAllowedGroup = isApiTokenUserInAllowedGroups(userProfile.getUsername());
        boolean isValidApiToken = !isExpired(token);
        boolean isTokenAuthorized = requestHasValidIpAddress && isUserInAllowedGroup && isValidApiToken;

        if (isTokenAuthorized) {
            // Stored so that later validateApiToken calls in this request return early.
            request.setAttribute(AUTHORIZED_API_TOKEN_PROFILE, userProfile);
            return Validation.valid(userProfile);
        }

        String reason = Stream.of(
                        requestHasValidIpAddress ? "" : "IP restrictions",
                        isUserInAllowedGroup ? "" : "group restrictions",
                        isValidApiToken ? "" : "expired token"
                )
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(", "));

        log.info(String.format("Login with Obredor SSO API Token failed due to %s", reason));
        // The detailed reason goes to the log and the audit log, while the caller receives the
        // same generic message for every kind of refusal.
        auditLogFacade.loginFailed(userProfile.getUsername(), AuthMethod.API_TOKEN, String.format("Login with Obredor SSO API Token failed due to %s", reason));

        return Validation.invalid("Invalid API token or basic auth with password");
    }

    /**
     * For example, null gives "<empty token>", "ABCD" is shown whole in quotes, and "ABCDEFG"
     * becomes "'AB…FG'".
     */
    private static String loggableToken(String tokenStr) {
        if (tokenStr == null) {
            return "<empty token>";
        } else if (tokenStr.length() < 5) {
            return "'" + tokenStr + "'";
        } else {
            return "'" + tokenStr.substring(0, 2) + "…" + tokenStr.substring(tokenStr.length() - 2) + "'";
        }
    }

    @Override
    public boolean requestHasApiToken(HttpServletRequestFacade request) {
        // && binds tighter than ||. The result is true when a token header is present and its
        // secret matches any stored token, or when basic auth credentials are present and the
        // password matches one of that user's tokens.
        return ApiTokenUtil.requestHasApiTokenAuthHeader(request, kerbConfManager.getAdditionalBearerKey()) && tokenExists(getApiTokenFromHeader(request)) ||
                getUserNameAndToken(request)
                        .map(usernameAndToken -> isApiToken(usernameAndToken._1(), usernameAndToken._2()))
                        .getOrElse(false);
    }

    /**
     * Looks up the token whose hash matches the secret.
     *
     * @param secret secret to identify entity
     * @return the last matching api token if multiple
     */
    @Override
    public Option<ApiTokenEntity> findReadOnlyApiToken(String secret) {
        try {
            // Every row is hashed, and a later match overwrites an earlier one, which is why the
            // last match is returned.
            AtomicReference<ApiTokenEntity> apiTokenEntityContainer = new AtomicReference<>();
            ao.stream(ApiTokenEntity.class, token -> {
                if (isValidHash(token, secret)) {
                    apiTokenEntityContainer.set(token);
                }
            });
            return Option.of(apiTokenEntityContainer.get());
        } catch (Throwable t) {
            log.warn("Something went wrong while searching for API token: ", t);
            return Option.none();
        }
    }

    @Override
    public Option<ApiTokenEntity> findApiToken(String secret) {
        // Loads complete rows through findAllTokens, so this returns the first match in descending
        // ID order, which is the newest matching token.
        return io.vavr.collection.List.ofAll(findAllTokens())
                .find(t -> isValidHash(t, secret));
    }

    private boolean isApiToken(String maybeUsername, String maybeToken) {
        // A null token becomes an empty string, and a null username gives false without any query.
        String token = Option.of(maybeToken).map(ApiTokenUtil.Validation::removePrefixFromApiToken).getOrElse("");

        return Option.of(maybeUsername)
                .map(this::findTokensByUsername)
                .map(Collection::stream)
                .map(tokens -> tokens.anyMatch(t -> isValidHash(t, token)))
                .getOrElse(false);
    }

    private Option<Tuple2<String, String>> getUserNameAndToken(HttpServletRequestFacade request) {
        return HttpUrlUtils.credentialsWithBasicAuthSingleHeader(request);
    }

    @Override
    public boolean isApiTokenUserInAllowedGroups(String username) {
        // System admins always pass. Otherwise ALL_USERS lets anyone through, USER_GROUPS lets
        // through members of any configured group, and any other mode refuses.
        ApiTokenUtil.TokenUserPermission tokenUserPermission = kerbConfManager.getApiTokenUserPermission();
        // A missing profile or user key counts as not an admin, without an exception.
        boolean isSystemAdmin = Option.of(userManager.getUserProfile(username))
                .map(UserProfile::getUserKey)
                .flatMap(Option::of)
                .map(userManager::isSystemAdmin)
                .getOrElse(false);

        if (isSystemAdmin) return true;

        if (tokenUserPermission == ApiTokenUtil.TokenUserPermission.ALL_USERS) {
            return true;
        } else if (tokenUserPermission == ApiTokenUtil.TokenUserPermission.USER_GROUPS) {
            // Each entry is an object with a groupName; userGroupMaximumTimeRestriction also reads
            // its maxAllowed.
            JSONArray allowedGroups = kerbConfManager.getApiTokensGroupsTimeRestriction();

            for (int i = 0; i < allowedGroups.length(); i++) {
                JSONObject allowedGroup = allowedGroups.getJSONObject(i);
                if (hostApp.isUserInGroup(username, allowedGroup.get("groupName").toString())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Long userGroupMaximumTimeRestriction(String username) {
        // In USER_GROUPS mode the result is the largest maxAllowed among the user's groups. For
        // example, groups with 30 and 90 give 90, any group with -1 returns -1 at once, and a user
        // in no listed group gets 0.
        Long longestTimeRestriction = 0L;
        ApiTokenUtil.TokenUserPermission tokenUserPermission = kerbConfManager.getApiTokenUserPermission();
        boolean isSystemAdmin = Option.of(userManager.getUserProfile(username))
                .map(UserProfile::getUserKey)
                .flatMap(Option::of)
                .map(userManager::isSystemAdmin)
                .getOrElse(false);

        if (tokenUserPermission == ApiTokenUtil.TokenUserPermission.USER_GROUPS) {
            JSONArray allowedGroups = kerbConfManager.getApiTokensGroupsTimeRestriction();

            for (int i = 0; i < allowedGroups.length(); i++) {
                JSONObject allowedGroup = allowedGroups.getJSONObject(i);
                Try<Long> maybeRestriction = ApiTokenUtil.Validation.tryParseTokenTimeLimit(allowedGroup.get("maxAllowed").toString());

                // An entry whose maxAllowed fails to parse is skipped, even when the user is in
                // that group.
                if (hostApp.isUserInGroup(username, allowedGroup.get("groupName").toString()) && maybeRestriction.isSuccess()) {
                    if (maybeRestriction.get() == -1) {
                        return -1L;
                    } else if (longestTimeRestriction < maybeRestriction.get()) {
                        longestTimeRestriction = maybeRestriction.get();
                    }
                }
            }
        } else if (isSystemAdmin) {
            // Admins get -1 only outside USER_GROUPS mode. The admin check is made after the group
            // branch, so in that mode admins are handled like everyone else.
            longestTimeRestriction = -1L;
        } else {
            // Outside USER_GROUPS mode, every non-admin gets the same configured maximum.
            longestTimeRestriction = kerbConfManager.getApiTokensUserMaxTimeRestriction();
        }

        return longestTimeRestriction;
    }

    private Option<ApiTokenEntity> getApiToken(String username, String secret) {
        // Blank inputs return early, with no query.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(secret)) {
            return Option.none();
        }

        // Only this user's tokens are searched, newest first, and the first match is returned.
        for (ApiTokenEntity token : findTokensByUsername(username)) {
            if (isValidHash(token, secret)) {
                return Option.of(token);
            }
        }

        return Option.none();
    }

    @Override
    public Option<String> createAndPersistToken(HttpServletRequestFacade req) {
        UserProfile remoteUser = userManager.getRemoteUser(req);

        // tokenName and validFor must be present as parameter keys; description is optional and
        // defaults to "".
        if (remoteUser == null || !req.getParameterMap().containsKey("tokenName") || !req.getParameterMap().containsKey("validFor")) {
            log.debug(ErrorUtils.createErrorMessage("KSSO-HUDGWRMUOP", "Did not contain all required parameters for API token creation."));
            return Option.none();
        }

        String username = remoteUser.getUsername();
        String alias = req.getParameter("tokenName");
        String description = Option.of(req.getParameter("description")).getOrElse("");
        String validDays = req.getParameter("validFor");
        // With the custom code, the day count is read from userMaxValidForCustom and later passed
        // through convertDaysToMillis. Other values are used exactly as parsed.
        if (StringUtils.equals(req.getParameter("validFor"), VALID_FOR_CUSTOM_CODE)) {
            validDays = req.getParameter("userMaxValidForCustom");
        }

        Try<Long> maybeValidFor = ApiTokenUtil.Validation.tryParseTokenTimeLimit(validDays)
                .onFailure(t -> log.debug(ErrorUtils.createErrorMessage( "KSSO-Y207O7SFP7", "Failed to parse token time limit: "), t));

        if (maybeValidFor.isFailure()) {
            return Option.none();
        }
        if (StringUtils.equals(req.getParameter("validFor"), VALID_FOR_CUSTOM_CODE)) {
            maybeValidFor = Try.success(DateTimeUtil.convertDaysToMillis(maybeValidFor.get()));
        }

        // Admins are checked only with isValidDuration. Everyone else is also held to their group
        // maximum from userGroupMaximumTimeRestriction.
        boolean isSystemAdmin = userManager.isSystemAdmin(remoteUser.getUserKey());

        if (!isSystemAdmin) {
            if (!ApiTokenUtil.Validation.isValidDurationRestricted(maybeValidFor.get(), userGroupMaximumTimeRestriction(username))) {
                log.debug(ErrorUtils.createErrorMessage("KSSO-XYFMV3DIAJ", "Invalid duration for API token during creation.: '" + maybeValidFor.get() + "', restricted by admin to be " + userGroupMaximumTimeRestriction(username) + "."));
                return Option.none();
            }
        } else if (!ApiTokenUtil.Validation.isValidDuration(maybeValidFor.get())) {
            log.debug(ErrorUtils.createErrorMessage("KSSO-2GN1MGSB9D", "Invalid duration for saved token: '" + maybeValidFor.get()));
            return Option.none();
        }

        // A failed save yields a null secret, which Option.of turns into none.
        return Option.of(addToken(username, alias, description, maybeValidFor.get()));
    }

    /**
     * Older token tables keep user key strings; a key with no matching profile, or a blank
     * username, gives "<unknown>".
     */
    private String extractUsername(String remoteUserKeyStr) {
        return Option.of(remoteUserKeyStr)
                .map(UserKey::new)
                .map(userManager::getUserProfile)
                .flatMap(Option::of)
                .map(UserProfile::getUsername)
                .filter(StringUtils::isNotBlank)
                .getOrElse("<unknown>");
    }

    @Override
    public Either<String, JSONObject> createAndPersistTokenJson(UserProfile userProfile, String tokenName, String description, long validForMillis) {
        // Returns Left for a missing user or token name, a refused duration, or a failure while
        // saving or building the JSON. Right carries the one response that holds the plain secret.
        String username = UserManagerUtils.extractUsername(userProfile).getOrNull();
        if (username == null || tokenName == null) {
            return Either.left("Missing user or token name");
        }

        boolean isSystemAdmin = UserManagerUtils.isSystemAdmin(userProfile, userManager);
        if (!isSystemAdmin) {
            if (!ApiTokenUtil.Validation.isValidDurationRestricted(validForMillis, userGroupMaximumTimeRestriction(username))) {
                return Either.left("Invalid duration restricted");
            }
        } else if (!ApiTokenUtil.Validation.isValidDuration(validForMillis)){
            return Either.left("Invalid duration");
        }

        Try<Tuple2<String, ApiTokenEntity>> maybeSecretAndObject =
                addTokenAndGetSecretAndObject(username, tokenName, description, validForMillis);

        return maybeSecretAndObject
                .mapTry(secretAndDataObject -> {
                    Tuple2<String, ApiTokenEntity> secretAndObject = maybeSecretAndObject.get();
                    String token = secretAndObject._1();
                    ApiTokenEntity dataObject = secretAndObject._2();

                    JSONObject json = new JSONObject();
                    json.put("id", dataObject.getID());
                    json.put("apiToken", token);
                    // validForDays and expiresAt come from ApiTokenUtil and both use the stored
                    // createdAt, so they match the saved row.
                    json.put("validForDays", ApiTokenUtil.Time.convertMillisToDays(validForMillis));
                    json.put("tokenName", tokenName);
                    json.put("description", description);
                    json.put("username", username);
                    json.put("expiresAt", ApiTokenUtil.Time.getExpiryDateTime(dataObject.getCreatedAt(), validForMillis));
                    // Negative durations are left without expiresAtMillis; isExpired never expires
                    // a token whose validFor is not positive.
                    if (validForMillis >= 0) {
                        json.put("expiresAtMillis", dataObject.getCreatedAt() +  validForMillis);
                    }

                    return json;
                })
                .fold(
                        throwable -> Either.left(ErrorUtils.createErrorMessage("KSSO-GA0P6U5JP2", "Could not create API token: " + throwable.getMessage())),
                        Either::right
                );
    }

    /**
     * The salt is hashed first and then the UTF-8 secret, and isValidHash relies on that same
     * order. SHA-512 yields 64 bytes.
     */
    private byte[] hash(String secret, byte[] salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(salt);
            md.update(secret.getBytes(StandardCharsets.UTF_8));
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not create hash for token secret");
        }
    }

    private byte[] generateSalt() {
        // Gives 16 random bytes from the shared SecureRandom.
        return generateSecret(16);
    }

    private byte[] generateSecret(int bytes) {
        byte[] randomBytes = new byte[bytes];
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    @Override
    public boolean isProductInReadOnlyMode() {
        return hostApp.isProductInReadOnlyMode();
    }

    /**
     * A validFor of zero or less never expires. For example, createdAt 1,000 with validFor 500
     * counts as expired once the clock passes 1,500.
     */
    private boolean isExpired(ApiTokenEntity token) {
        return (
                token.getValidFor() > 0
                        && System.currentTimeMillis() > (token.getCreatedAt() + token.getValidFor())
        );
    }

    private boolean isValidHash(ApiTokenEntity savedToken, String tokenFromRequest) {
        if (savedToken == null || tokenFromRequest == null) return false;

        // The prefix is removed before hashing because the stored hash was made from the bare
        // Base32 secret.
        String tokenToValidate = ApiTokenUtil.Validation.removePrefixFromApiToken(tokenFromRequest);
        byte[] savedHash = Base64.getDecoder().decode(savedToken.getHashed());
        byte[] reqHash = hash(tokenToValidate, Base64.getDecoder().decode(savedToken.getSalt()));
        // MessageDigest.isEqual compares the whole arrays instead of returning at the first
        // differing byte.
        return MessageDigest.isEqual(savedHash, reqHash);
    }

    /**
     * Serialises using the chosen entity class. On failure the token is written as "", and that
     * empty string still goes into the backup list.
     */
    private <T extends Entity> String serializeApiTokenAsJson(T token, Class<? extends Entity> apiTokenAoClass) {
        return JsonMapping.Write.objectAsJson(apiTokenAoClass.cast(token), apiTokenAoClass)
                .mapTry(Object::toString)
                .onFailure(throwable -> log.error("Failed to serialize Api Token " + token.getID(), throwable))
                .getOrElse("");
    }

    /**
     * Dump to JSON
     */
    @Override
    public String getAllTokensAsJsonForBackup() {
        // Picks the entity class from the saved config version and writes {"allTokens": [...]},
        // where each element is one token's JSON string. Any failure is logged and gives "".
        return Try.of(() -> {
            Class<? extends Entity> apiTokenAoClass = getApiTokenAoClassForBackup(kerbConfManager.getSavedKssoConfigVersion().getOrElse(Version.empty()));
            List<? extends Entity> tokens = getTokensFromAoClass(apiTokenAoClass);

            io.vavr.collection.List<String> apiTokensInJson = io.vavr.collection.List.ofAll(tokens)
                    .map(token -> serializeApiTokenAsJson(token, apiTokenAoClass));

            JSONObject allTokens = new JSONObject();
            allTokens.put("allTokens", apiTokensInJson.toJavaList());
            return allTokens.toString();
        }).onFailure(throwable -> log.error(ErrorUtils.createErrorMessage("KSSO-7NXXWSWKZ1", "Could not transform API tokens to JSON from backup: "), throwable))
                .getOrElse("");
    }

    @Override
    public void restoreTokens(Properties props, Set<ConfigNameSpaces.ConfigSubset> configOptions) {
        // Nothing is restored when configOptions is null or lacks API_TOKENS.
        if (configOptions == null) {
            return;
        }
        if (configOptions.contains(ConfigNameSpaces.ConfigSubset.API_TOKENS)) {
            try {
                // The version stored in the backup properties decides which entity class the
                // restored rows are created as.
                String restoreVersion = props.getProperty(KerbConfManager.KEYS.KSSO_CONFIG_VERSION.key);
                String json = props.getProperty("apiTokens");

                // Expects {"allTokens": [..]} whose elements are per-token JSON strings, the shape
                // written by getAllTokensAsJsonForBackup. Any parse failure is logged, and nothing is
                // restored, so the existing tokens stay.
                List<String> apiTokensFromJSON = JsonMapping.Write.stringAsJson(json)
                        .flatMapTry(JsonMapping.Read::mapFromJsonObject)
                        .mapTry(jsonMap -> jsonMap.get("allTokens"))
                        .mapTry(listOfTokens -> (ArrayList<String>) listOfTokens)
                        .filter(Objects::nonNull)
                        .onFailure(e -> log.error(ErrorUtils.createErrorMessage("KSSO-BHEVRY1NP0", "Unable to restore API tokens from backup: "), e))
                        .getOrNull();
                // A missing or unreadable allTokens list has already been logged, so the method
                // just returns.
                if (apiTokensFromJSON == null) {
                    return;
                }

                restoreTokens(apiTokensFromJSON, Version.of(restoreVersion));
            } catch (Exception e) {
                log.error(ErrorUtils.createErrorMessage("KSSO-KCBW7ANZCY", "Encountered an unexpected error while restoring API tokens: "), e);
            }
        }
    }

    /**
     * Any class outside the three known ones falls back to ApiTokenEntity rows.
     */
    private List<? extends Entity> getTokensFromAoClass(Class<? extends Entity> apiTokenAoClass) {
        if (apiTokenAoClass.equals(ApiToken.class)) {
            return fetchPreV_4_3_Tokens();
        } else if (apiTokenAoClass.equals(ApiTokenObject.class)) {
            return fetchPreV_5_7_Tokens();
        } else if (apiTokenAoClass.equals(ApiTokenEntity.class)) {
            return findAllTokens();
        }
        return findAllTokens();
    }

    private void restoreTokens(List<String> restoredTokens, Version restoreFromVersion) {
        // The existing rows of that class are read before the import, so after success only those
        // earlier rows are deleted. The restore therefore replaces the table rather than merging
        // into it.
        Class<? extends Entity> apiTokenAoClass = getApiTokenAoClassForRestore(restoreFromVersion);
        List<? extends Entity> tokens = getTokensFromAoClass(apiTokenAoClass);

        // vavr List.map is eager, so every token is attempted even after one fails, and any
        // failure keeps the existing rows.
        boolean someFailed = io.vavr.collection.List.ofAll(restoredTokens)
                .map(t -> addTokenFromJson(t, apiTokenAoClass))
                .exists(Try::isFailure);

        if (!someFailed) {
            deleteTokens(tokens);
        } else {
            log.error(ErrorUtils.createErrorMessage("KSSO-1ETXL3KHST", "Not deleting existing tokens since import of some tokens failed from backup."));
        }
    }

    @NotNull
    private Class<? extends Entity> getApiTokenAoClassForRestore(Version versionFrom) {
        Class<? extends Entity> apiTokenAoClass;
        // An empty version maps to the oldest format. Below 4.3.1 gives ApiToken, 4.3.1 up to
        // below 5.7.0 gives ApiTokenObject, and 5.7.0 or higher gives ApiTokenEntity; for example
        // 5.2.0 gives ApiTokenObject.
        if (versionFrom.isEmpty()) {
            apiTokenAoClass = ApiToken.class;
        } else if (versionFrom.isLowerThan(Version.of("5.7.0")) && versionFrom.isHigherThanOrEqualTo(Version.of("4.3.1"))) {
            apiTokenAoClass = ApiTokenObject.class;
        } else if (versionFrom.isLowerThan(Version.of("4.3.1"))) {
            apiTokenAoClass = ApiToken.class;
        } else if (versionFrom.isHigherThanOrEqualTo(Version.of("5.7.0"))) {
            apiTokenAoClass = ApiTokenEntity.class;
        } else {
            apiTokenAoClass = ApiTokenEntity.class;
        }
        return apiTokenAoClass;
    }

    @NotNull
    private Class<? extends Entity> getApiTokenAoClassForBackup(Version versionFrom) {
        Class<? extends Entity> apiTokenAoClass;
        // With no saved version, the oldest table is used only when it still has rows; a failed
        // count counts as zero, which means ApiTokenEntity.
        if (versionFrom.isEmpty()) {
            int apiTokenCount = Try.of(() -> transaction.execute(() -> ao.count(ApiToken.class))).getOrElse(0);
            if (apiTokenCount > 0) {
                apiTokenAoClass = ApiToken.class;
            } else {
                apiTokenAoClass = ApiTokenEntity.class;
            }
        } else if (versionFrom.isLowerThan(Version.of("5.7.0")) && versionFrom.isHigherThanOrEqualTo(Version.of("4.3.1"))) {
            apiTokenAoClass = ApiTokenObject.class;
        } else if (versionFrom.isLowerThan(Version.of("4.3.1"))) {
            apiTokenAoClass = ApiToken.class;
        } else if (versionFrom.isHigherThanOrEqualTo(Version.of("5.7.0"))) {
            apiTokenAoClass = ApiTokenEntity.class;
        } else {
            apiTokenAoClass = ApiTokenEntity.class;
        }
        return apiTokenAoClass;
    }

    /**
     * delete catches its own exceptions and returns false, so a row that fails to delete is
     * skipped silently and the loop continues.
     */
    private void deleteTokens(List<? extends Entity> apiTokens) {
        try {
            for (Entity o : apiTokens) {
                delete(o);
            }
        } catch (Exception e) {
            log.error(ErrorUtils.createErrorMessage("KSSO-UE32MM7DYS", "Could not delete API tokens upon import from backup: "), e);
        }
    }

    /**
     * The row is created before the JSON is applied. A parse or populate failure is logged,
     * deletes the row again and makes this Try fail. Any create, cast, parse, populate or save
     * failure makes this Try fail.
     */
    private <T extends Entity> Try<Void> addTokenFromJson(String json, Class<T> apiTokenAoClass) {
        // Any exception thrown in this block makes the returned Try fail, and restoreTokens reads
        // that failure to decide not to delete existing rows.
        return Try.run(() -> {
            T apiTokenObject = apiTokenAoClass.cast(ao.create(apiTokenAoClass));
            JsonMapping.Write.stringAsJson(json)
                    .flatMapTry(jsonObject -> JsonMapping.Read.populateInstanceFromJson(jsonObject, apiTokenObject, apiTokenAoClass))
                    .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-V99Q54K9LP", "Failed to restore data from JSON: "), throwable))
                    .onFailure(throwable -> ao.delete(apiTokenObject))
                    .get();
            // Saving happens only after the JSON was applied without error.
            apiTokenObject.save();
        }).onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-ICMNAHI3W7", "Unable to restore token from backup: "), throwable));
    }

}
