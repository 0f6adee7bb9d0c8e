package fr.belmerix.gind.users;

import com.google.common.base.Optional;

import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.users.model.GJaxbUser;

import io.dropwizard.Application;
import io.dropwizard.ConfiguredBundle;
import io.dropwizard.auth.AuthFactory;
import io.dropwizard.auth.basic.BasicAuthFactory;
import io.dropwizard.configuration.ConfigurationFactory;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.util.Map;

/**
 * Base of the services: reads the configuration as a {@link Configuration}, prepares the usecases
 * and signs users in by HTTP Basic authentication against the configured "users" (e-mail to
 * password), a plain stand-in for the sign-in service.
 */
public class UsersService extends Application<io.dropwizard.Configuration> {

	protected Map<String, Object> context = null;

	protected Configuration conf = null;

	protected UsersService application = null;

	protected UsecasesManager usecasesManager = null;

	public UsersService(Map<String, Object> context) throws Exception {
		this.context = context;
		this.application = this;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void initialize(Bootstrap<io.dropwizard.Configuration> bootstrap) {
		bootstrap.setConfigurationFactoryFactory((klass, validator, objectMapper, prefix) -> new ConfigurationFactory(Configuration.class, validator, objectMapper, prefix));
		// bundles run before run(), so conf and usecasesManager are ready for the subclasses
		bootstrap.addBundle(new ConfiguredBundle<io.dropwizard.Configuration>() {
			@Override
			public void initialize(Bootstrap<?> bootstrap) {
			}

			@Override
			public void run(io.dropwizard.Configuration configuration, Environment environment) {
				conf = (Configuration) configuration;
				usecasesManager = new UsecasesManager(conf);
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run(io.dropwizard.Configuration configuration, Environment environment) throws Exception {
		Map<String, String> users = (Map<String, String>) conf.getProperties().get("users");
		environment.jersey().register(AuthFactory.binder(new BasicAuthFactory<GJaxbUser>(credentials -> {
			if (users == null || !credentials.getPassword().equals(users.get(credentials.getUsername()))) {
				return Optional.absent();
			}
			GJaxbUser user = new GJaxbUser();
			user.setEmail(credentials.getUsername());
			user.setPassword(credentials.getPassword());
			return Optional.of(user);
		}, getName(), GJaxbUser.class)));
	}
}
