/*
 * Web sudo by single sign-on (web resource entrypoint-websudo-sso, required by WebsudoSsoScriptFilter on the host's
 * re-authentication page). When the platform's websudo servlet answers that it is enabled and that the user logged in
 * by single sign-on, it offers a button that posts the user's username at the identity provider and the page's
 * destination to that servlet, which starts the round trip through the identity provider.
 */
(function () {
    var path = location.pathname;
    var servlet = /WebSudoAuthenticate(!default)?\.jspa$/.test(path) ? 'jiraWebsudo'
        : /\/(do)?authenticate\.action$/.test(path) ? 'confluenceWebsudo'
        : /webSudoRequired\.action$/.test(path) ? 'bambooWebsudo' : 'bitbucketWebsudo';
    // The script is served at <context>/download/resources/..., and the servlet is at <context>/plugins/servlet/...
    var url = document.currentScript.src.split('/download/resources/')[0] + '/plugins/servlet/no.obredor.saml/' + servlet;

    function ask(probe) {
        return fetch(url + '?' + probe, {credentials: 'same-origin'}).then(function (r) { return r.ok ? r.text() : ''; });
    }

    Promise.all([ask('websudoSsoEnabled'), ask('hasUsedSso')]).then(function (answers) {
        if (answers[0] !== 'true' || answers[1] !== 'true') {
            return;
        }
        return Promise.all([ask('websudoSendUsernameToSso'), ask('requireUsernameInEmailFormat'), ask('idpUsername')]).then(function (more) {
            var form = document.createElement('form');
            form.method = 'post';
            form.action = url;
            var username = document.createElement('input');
            username.name = 'idpUsername';
            username.value = more[2];
            // Only a username that is sent on to the identity provider is shown; an email address where it needs one.
            username.type = more[0] !== 'true' ? 'hidden' : more[1] === 'true' ? 'email' : 'text';
            username.placeholder = 'Username at the identity provider';
            form.appendChild(username);
            var destination = document.querySelector('input[name="webSudoDestination"]');
            if (destination) {
                var target = document.createElement('input');
                target.type = 'hidden';
                target.name = 'webSudoTarget';
                target.value = destination.value;
                form.appendChild(target);
            }
            var button = document.createElement('button');
            button.type = 'submit';
            button.textContent = 'Re-authenticate with single sign-on';
            form.appendChild(button);
            document.body.appendChild(form);
        });
    });
})();
