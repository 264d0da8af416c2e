/*
 * Admin page servlet for the just-in-time group settings of one identity provider, chosen by the
 * id that IdpConfManager.IdpServletUtil.getId reads from the request. A GET loads the
 * configuration, sorts its advanced group rules by priority and renders them with the page
 * template. A POST copies the stored configuration into a builder, applies the auto-create user
 * policy, one auto-group add or remove and one advanced-rule action, then saves the built result
 * and redirects back to the page. Rule priorities are small integers where a lower number ranks
 * higher, and moving a rule swaps its number with the neighbour holding the target number.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.enums.GroupComparisonType;
import org.obredor.atlaskerb.identityproviders.enums.GroupRuleEvalutationResult;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.JitGroupRule;

public class IdpJITGroupServlet extends RequireAdminServlet {


    /**
     * Dependencies reach the superclass through the bucket; the idpConfManager used below is
     * inherited, not set in this class.
     */
    public IdpJITGroupServlet ( RequireAdminServletDependencyBucket bucket ) {
        super(bucket);
    }

    @Override
    protected void doGetKsso ( HttpServletRequestFacade req, HttpServletResponseFacade resp ) throws IOException {
        String requestId = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = this.idpConfManager.getIdentityProviderById(requestId);
        Map < String, Object > model = newModel(req);

        if (configuration != null) {
            List<JitGroupRule> groupRules = configuration.getAdvancedGroupRules();
            // Sorting ascending by priority lists the highest-ranked rule first, so priorities 3,
            // 1, 2 render as 1, 2, 3. When no configuration exists the rules key is left out and
            // renderPage answers 404.
            groupRules.sort(Comparator.comparing(JitGroupRule::getPriority));

            model.put("advancedJitRules",groupRules);
        }

        renderPage(req, resp, model);
    }


    @Override
    protected void doPostKsso ( HttpServletRequestFacade req, HttpServletResponseFacade resp ) throws IOException {
        String idpId = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration previousConf =  idpConfManager.getIdentityProviderById(idpId);



        // The builder starts from the stored configuration, so fields this form does not send keep
        // their current values.
        IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(previousConf);
        String addAutoGroup = req.getParameter("addAutoGroup");
        String removeAutoGroup = req.getParameter("removeAutoGroup");

        // The policy is changed only when the form includes the setAutoCreateUserPolicy flag; a
        // missing value gives an empty Option, and an unknown name makes valueOf fail, and in both
        // cases the result falls back to ALWAYS.
        if (req.getParameter("setAutoCreateUserPolicy") != null) {
            IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy =
                    Option.of(req.getParameter("autoCreateUserPolicy"))
                    .toTry()
                    .mapTry(IdpConfiguration.AutoCreateUserPolicy::valueOf)
                    .getOrElse(IdpConfiguration.AutoCreateUserPolicy.ALWAYS);
            builder.setAutoCreateUserPolicy(autoCreateUserPolicy);
        }

        // Only one of add or remove is applied per request, and add wins if both are sent. Removal
        // uses a fresh ManagedGroup built from the name, so it depends on ManagedGroup equality.
        if ( addAutoGroup != null ) {
            ManagedGroup autoGroup = new ManagedGroup(addAutoGroup);
            builder.getAutoGroups().add(autoGroup);
        } else if ( removeAutoGroup != null ) {
            ManagedGroup autoGroup = new ManagedGroup(removeAutoGroup);
            builder.getAutoGroups().remove(autoGroup);
        }

        // Rule edits run after the group changes and before build, so they are saved in the same
        // update.
        handleAdvancedRules(req, builder);

        idpConfManager.updateIdpConfiguration(builder.build());

        // The redirect sends the browser to a GET of the relative jit-group page, so reloading
        // does not resend the post.
        resp.sendRedirect("jit-group");
    }

    /**
     * Applies the single rule edit named by advancedGroupRuleAction to the builder's rule list.
     * The rule id selects the target rule for every action except addRule, and value carries the
     * group name, comma list or enum name that the action needs. An action name not listed in the
     * switch changes nothing.
     */
    private void handleAdvancedRules(HttpServletRequestFacade req, IdpConfigurationBuilder<?, ?> builder){


        String action = req.getParameter("advancedGroupRuleAction");
        String ruleId = req.getParameter("advancedGroupRuleId");
        String value = req.getParameter("advancedGroupRuleValue");

        if(action != null) {
            List<JitGroupRule> rules = builder.getAdvancedGroupJitRules();
            JitGroupRule rule = null;
            // An absent or empty id leaves rule null; setNewRulePriorities returns early on a null
            // rule.
            if(ruleId != null && !ruleId.isEmpty()){
                rule = rules.stream().filter(e -> e.getId() == Integer.parseInt(ruleId)).findFirst().get();;
            }

            switch (action){
                case "addRule":
                    // The new id is one above the current maximum and starts at 1 for an empty
                    // list, so ids 1, 2 and 5 give 6; ids freed by removals are not reused.
                    int nextId = builder.getAdvancedGroupJitRules().stream().max(Comparator.comparing(JitGroupRule::getId)).map(e -> e.getId()).orElse(0) + 1;
                    JitGroupRule newRule = new JitGroupRule(nextId);
                    // A new rule goes last, one above the highest priority. With priorities 1 to 3 it gets 4.
                    newRule.setPriority(builder.getAdvancedGroupJitRules().stream().mapToInt(JitGroupRule::getPriority).max().orElse(0) + 1);
                    builder.getAdvancedGroupJitRules().add(newRule);

                    break;
                case "removeRule":
                    builder.getAdvancedGroupJitRules().remove(rule);
                    break;
                case "addGroup":
                    rule.getGroups().add(value);
                    break;
                case "removeGroup":
                    rule.getGroups().remove(value);
                    break;
                case "setGroups":
                    // The comma list replaces the whole group set. Split keeps surrounding spaces,
                    // and the set drops duplicates, so "a,b,a" gives {a, b}.
                    rule.setGroups(new HashSet<>(Arrays.asList(value.split(","))));
                    break;
                case "setComparisonType":
                    // valueOf needs the exact constant name of the enum.
                    rule.setComparisonType(GroupComparisonType.valueOf(value));
                    break;
                case "setRuleResult":
                    rule.setResult(GroupRuleEvalutationResult.valueOf(value));
                    break;
                case "increasePriority":
                    setNewRulePriorities(rules, rule, true);
                    break;
                case "decreasePriority":
                    setNewRulePriorities(rules, rule, false);
                    break;
                case "toggleEnabled":
                    rule.setEnabled(!rule.isEnabled());
                    break;
            }
        }
    }


    /**
     * Re-reads the configuration by id, so a missing provider gets a 404. Otherwise it adds the
     * provider and its user policies, plus the menu keys for the SAML jit-group entry.
     */
    private void renderPage ( HttpServletRequestFacade req, HttpServletResponseFacade resp, Map < String, Object > model ) throws IOException {
        resp.setContentType("text/html");
        String requestedID = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = this.idpConfManager.getIdentityProviderById(requestedID);
        if ( configuration == null ) {
            resp.sendError(404);
            return;
        }

        model.put("idp", configuration);
        model.put("userNotFoundPolicy", configuration.getUserNotFoundPolicy());
        model.put("userActivatePolicy", configuration.getUserActivatePolicy());
        model.put("autoCreateUserPolicy", configuration.getAutoCreateUserPolicy());
        model.put("topMenu", "SAML");
        model.put("menuItem", "jit-group");

        getTemplateRenderer().render("templates/saml/idp-jit-group.vm", model, resp.getWriter());
    }


    /**
     * Moves a rule one step up (increase, a lower number) or down (a higher number) by swapping
     * numbers with the first other rule that holds the target number. A rule already at the
     * minimum or maximum stays put. With A=1, B=2 and C=3, increasing C gives newPriority 2, so B
     * takes 3 and C takes 2. With a gap, as with priorities 1 and 3, the rule simply takes the
     * free number 2.
     */
    private void setNewRulePriorities(List<JitGroupRule> rules,JitGroupRule rule, boolean increase){
        if(rules == null || rule == null || rules.isEmpty()){
            return;
        }
        int currentPriority = rule.getPriority();

        // The list was checked non-empty above, so these orElse defaults are not used.
        int maxPriority = rules.stream().mapToInt(JitGroupRule::getPriority).max().orElse(currentPriority);
        int minPriority = rules.stream().mapToInt(JitGroupRule::getPriority).min().orElse(currentPriority);


        // Increasing priority means a lower priority number

        if (increase) {
            if (currentPriority <= minPriority) {
                return;
            }
            int newPriority = currentPriority - 1;

            for (JitGroupRule other : rules) {
                // Comparing ids rather than objects keeps the moved rule out of the swap; only the
                // first match is changed.
                if (other.getId() != rule.getId() && other.getPriority() == newPriority) {
                    other.setPriority(currentPriority);
                    break;
                }
            }

            rule.setPriority(newPriority);
            return;
        }

        if (currentPriority >= maxPriority) {
            return;
        }

        int newPriority = currentPriority + 1;

        for (JitGroupRule other : rules) {
            if (other.getId() != rule.getId() && other.getPriority() == newPriority) {
                other.setPriority(currentPriority);
                break;
            }
        }

        rule.setPriority(newPriority);

    }
}
