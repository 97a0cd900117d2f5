package org.belvinia.alligator.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import org.belvinia.Alligator;
import org.belvinia.alligator.InitializationState;
import org.belvinia.alligator.ServiceWS;
import org.belvinia.alligator.Services;
import org.belvinia.alligator.service.Description;
import org.belvinia.alligator.service.Example;
import org.belvinia.alligator.service.Execution;
import org.belvinia.alligator.service.Identifier;

/**
 * Ce gestionnaire de services met en commun les gestionnaires de services et
 * l'afficher comme un seul, accessible par le serveur web.
 * 
 */
public final class Dispatcher implements Services
{
	/**
	 * Contexte du service web, utilisé pour récupérer l'instance utilisée par
	 * une session.
	 * 
	 */
	@Resource
	private WebServiceContext	ctx;

	@SuppressWarnings( "unused" )
	private void useSession()
	{
		// ctx is filled by the container through @Resource. The method needs a request handled by
		// the web service.
		final MessageContext mc = ctx.getMessageContext();
		final HttpSession session = ((HttpServletRequest) mc.get( MessageContext.SERVLET_REQUEST )).getSession();
		if( session == null )
		{
			throw new WebServiceException( "No session in WebServiceContext" );
		}
	}

	/**
	 * Logger utilisé par ce gestionnaire de services pour stocker les
	 * différents messages de traçage.
	 * 
	 */
	private final Logger	logger	= Logger.getLogger( getClass().getName() );

	/**
	 * Retourne la liste de tous les services disponibles sur tous les
	 * gestionnaires. Aucun service n'est dupliqué.
	 * 
	 */
	@Override
	public Description[] getAvailableServices()
	{
		// A HashSet keeps one copy when leaf managers offer equal descriptions, and the order of
		// the result is not kept.
		final Set<Description> result = new HashSet<Description>();
		for( final Services manager : Alligator.server().managers() )
		{
			// Only leaf managers are asked. The dispatcher itself returns false from isLeaf, so it
			// is never asked for its own services.
			if( manager.isLeaf() )
			{
				result.addAll( Arrays.asList( manager.getAvailableServices() ) );
			}
		}
		return result.toArray( new Description[result.size()] );
	}

	/**
	 * Lance l'exécution asynchrone d'un service.
	 * 
	 * @param description
	 *        Description du service à lancer et des valeurs des paramètres
	 */
	@Override
	public Identifier asynchronousCall( final Description description ) throws IllegalArgumentException, InstantiationException
	{
		logger.finest( "Retrieving service manager for service '" + description.identifier() + "'..." );
		// Throws IllegalArgumentException when no leaf manager offers a service with this
		// identifier.
		final Services manager = managerOf( description );

		logger.finest( "Calling service on '" + manager.getName() + "'..." );
		return manager.asynchronousCall( description );
	}

	/**
	 * Retourne la Description du service et de ses paramètres, dans leur état
	 * courant, tels que calculés par le travail si celui-ci est toujours en
	 * cours d'exécution, ou dans leur état de fin d'exécution sinon.
	 * 
	 */
	@Override
	public Description getCurrentState( final Identifier identifier )
	{
		logger.finest( "Retrieving service manager for identifier '" + identifier + "'..." );
		// The first leaf manager that handles the identifier serves it. Later ones are not asked.
		final Services manager = managerOf( identifier );

		logger.finest( "Getting results from '" + manager.getName() + "'..." );
		return manager.getCurrentState( identifier );
	}

	/**
	 * Permet de modifier les paramètres d'un service en cours d'exécution.
	 * Seuls sont répercutés les nouveaux paramètres.
	 * 
	 */
	@Override
	public void update( final Identifier identifier, final Description description )
	{
		logger.finest( "Retrieving service manager for identifier '" + identifier + "'..." );
		final Services manager = managerOf( identifier );

		logger.finest( "Update service in '" + manager.getName() + "'..." );
		manager.update( identifier, description );
	}

	/**
	 * Indique si l'exécution demandée est terminée.
	 * 
	 * @param identifier
	 *        Identifiant de l'exécution du service
	 * @return Vrai si l'exécution est terminée, faux sinon
	 */
	@Override
	public boolean isFinished( final Identifier identifier ) throws IllegalStateException
	{
		logger.finest( "Retrieving service manager for identifier '" + identifier + "'..." );
		final Services manager = managerOf( identifier );

		logger.finest( "Getting execution state from '" + manager.getName() + "'..." );
		return manager.isFinished( identifier );
	}

	/**
	 * Met le manager en attente bloquante d'une exécution de service.
	 * 
	 * @param identifier
	 *        Identifiant de l'exécution du service
	 */
	@Override
	public void wait( final Identifier identifier )
	{
		// This takes an Identifier, so it overloads Object.wait rather than overriding it and
		// needs no monitor on the dispatcher.
		logger.finest( "Retrieving service manager for identifier '" + identifier + "'..." );
		final Services manager = managerOf( identifier );

		logger.finest( "Waiting the end of the service execution on '" + manager.getName() + "'..." );
		manager.wait( identifier );
	}

	/**
	 * Demande l'arrêt anormal de l'exécution identifiée.
	 * 
	 * @param identifier
	 *        Identifiant de l'exécution du service
	 */
	@Override
	public void kill( final Identifier identifier ) throws IllegalStateException
	{
		logger.finest( "Retrieving service manager for identifier '" + identifier + "'..." );
		final Services manager = managerOf( identifier );

		logger.finest( "Killing service on '" + manager.getName() + "'..." );
		manager.kill( identifier );
	}

	/**
	 * Obtient la liste des erreurs de l'exécution spécifiée.
	 * 
	 * @param identifier
	 *        Identifiant de l'exécution du service
	 */
	@Override
	public String[] getErrors( Identifier identifier )
	{
		logger.finest( "Retrieving service manager for identifier '" + identifier + "'..." );
		final Services manager = managerOf( identifier );

		logger.finest( "Retrieving errors on '" + manager.getName() + "'..." );
		return manager.getErrors( identifier );
	}

	/**
	 * @return "Aggregator of services managers"
	 */
	@Override
	public String getName()
	{
		return "Aggregator of services managers";
	}

	/**
	 * Teste si cet identifiant correspond à une exécution gérée par l'un des
	 * gestionnaires terminaux.
	 * 
	 * @param identifier
	 *        Identifiant à tester
	 * 
	 * @return Vrai si un gestionnaire gère cette exécution
	 */
	@Override
	public boolean handles( Identifier identifier )
	{
		// With no managers, or no leaf that handles the identifier, the answer is false.
		for( final Services manager : Alligator.server().managers() )
		{
			if( manager.isLeaf() && manager.handles( identifier ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Obtient la liste des appels d'exécution à un service.
	 * 
	 */
	@Override
	public Example[] getExamples( final Description description )
	{
		logger.finest( "Retrieving service manager for service '" + description.identifier() + "'..." );
		final Services manager = managerOf( description );

		logger.finest( "Obtaining examples of service invocations on '" + manager.getName() + "'..." );
		return manager.getExamples( description );
	}

	/**
	 * Retourne le gestionnaire de services qui se charge du service donné.
	 * 
	 * @param description
	 *        Description du service à exécuter
	 */
	public Services managerOf( final Description description )
	{
		for( final Services manager : Alligator.server().managers() )
		{
			if( manager.isLeaf() )
			{
				// Each lookup fetches every leaf's whole service list. When two leaves offer the
				// same identifier, the first one in managers() order wins.
				final Description[] descriptions = manager.getAvailableServices();
				for( final Description available : descriptions )
				{
					// Only identifiers are compared, so the parameter values carried by the
					// description play no part.
					if( available.identifier().equals( description.identifier() ) )
					{
						return manager;
					}
				}
			}
		}
		final String message = "Service '" + description.identifier() + "' does not exist.";
		logger.warning( message );
		throw new IllegalArgumentException( message );
	}

	/**
	 * Retourne le gestionnaire de services qui se charge du service donné.
	 * 
	 * @param identifier
	 *        Identifiant de l'exécution du service
	 */
	public Services managerOf( final Identifier identifier )
	{
		for( final Services manager : Alligator.server().managers() )
		{
			if( manager.isLeaf() && manager.handles( identifier ) )
			{
				return manager;
			}
		}
		final String message = "Identifier '" + identifier + "' does not exist.";
		logger.warning( message );
		throw new IllegalArgumentException( message );
	}

	/**
	 * Retourne tous les services locaux.
	 * 
	 */
	@Override
	public ServiceWS[] services()
	{
		final List<ServiceWS[]> services = new ArrayList<ServiceWS[]>();
		// The sizes are summed first, so the result array is allocated once and filled in manager
		// order.
		int size = 0;
		for( final Services manager : Alligator.server().managers() )
		{
			if( manager.isLeaf() )
			{
				// The array fetched here is kept and copied later, so the count and the copied
				// services always match even if the manager changes meanwhile.
				final ServiceWS[] found = manager.services();
				size += found.length;
				services.add( found );
			}
		}
		int i = 0;
		final ServiceWS[] result = new ServiceWS[size];
		for( final ServiceWS[] ss : services )
		{
			for( final ServiceWS s : ss )
			{
				result[i++] = s;
			}
		}
		return result;
	}

	/**
	 * Retourne toutes les exécutions.
	 * 
	 */
	@Override
	public Execution[] executions()
	{
		final List<Execution> executions = new ArrayList<Execution>();
		for( final Services manager : Alligator.server().managers() )
		{
			if( manager.isLeaf() )
			{
				final Execution[] found = manager.executions();
				// Unlike getAvailableServices, executions are not deduplicated.
				executions.addAll( Arrays.asList( found ) );
			}
		}
		return executions.toArray( new Execution[executions.size()] );
	}

	/**
	 * Phase de chargement.
	 * 
	 */
	@Override
	public void load()
	{
	}

	/**
	 * Phase de déchargement.
	 * 
	 */
	@Override
	public void unload()
	{
	}

	/**
	 * Phase de rafraichissement.
	 * 
	 */
	@Override
	public void refresh()
	{
	}

	/**
	 * Retourne le fichier JAR d'un service.
	 * 
	 */
	@Override
	public File jarOf( ServiceWS service )
	{
		for( final Services manager : Alligator.server().managers() )
		{
			if( manager.isLeaf() )
			{
				final List<ServiceWS> s = Arrays.asList( manager.services() );
				// contains compares with equals. A service no leaf manager lists gives null
				// instead of an exception.
				if( s.contains( service ) )
				{
					// The manager may still return null for a service not loaded from a JAR.
					return manager.jarOf( service );
				}
			}
		}
		return null;
	}

	/**
	 * Charge seulement un certain service.
	 * 
	 */
	@Override
	public ServiceWS loadOnly( String serviceName, File jar )
	{
		for( final Services manager : Alligator.server().managers() )
		{
			if( manager.isLeaf() )
			{
				try
				{
					// Leaf managers are tried in order, and the first that loads without an
					// exception wins. When all fail, the failures are only logged and null is
					// returned.
					return manager.loadOnly( serviceName, jar );
				}
				catch( final Exception e )
				{
					logger.warning( "Cannot load service '" + serviceName + "' with '" + manager.getName() + "', because: " + e );
				}
			}
		}
		return null;
	}

	/**
	 * Phase d'initialisation.
	 * 
	 */
	@Override
	public void initialization()
	{
		for( final Services manager : Alligator.server().managers() )
		{
			// Any leaf not yet initialized makes this return with no change, so it must be called
			// again later. With no leaf managers it initializes at once.
			if( manager.isLeaf() && manager.initializationState() != InitializationState.INITIALIZED )
			{
				return;
			}
		}
		// The server is given the dispatcher before the state becomes INITIALIZED.
		Alligator.server().dispatcher( this );
		initializationState( InitializationState.INITIALIZED );
	}

	/**
	 * Le dispatcher n'est pas un gestionnaire terminal.
	 * 
	 */
	@Override
	public boolean isLeaf()
	{
		return false;
	}

	//
	// Accesseurs :
	//

	public WebServiceContext ctx()
	{
		return ctx;
	}

	/**
	 * Stays NOT_INITIALIZED until initialization finds every leaf manager initialized.
	 */
	private InitializationState	initializationState	= InitializationState.NOT_INITIALIZED;

	@Override
	public InitializationState initializationState()
	{
		return initializationState;
	}

	private Dispatcher ctx( WebServiceContext ctx )
	{
		this.ctx = ctx;
		return this;
	}

	private Dispatcher initializationState( InitializationState initializationState )
	{
		this.initializationState = initializationState;
		return this;
	}

	public Logger logger()
	{
		return logger;
	}
}
