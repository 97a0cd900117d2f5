package org.belvinia.alligator.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.jws.WebService;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.belvinia.Alligator;
import org.belvinia.Client;
import org.belvinia.Configuration;
import org.belvinia.alligator.EggWS;
import org.belvinia.alligator.InitializationState;
import org.belvinia.alligator.ServiceWS;
import org.belvinia.alligator.Services;
import org.belvinia.alligator.service.Description;
import org.belvinia.alligator.service.Example;
import org.belvinia.alligator.service.Execution;
import org.belvinia.alligator.service.Identifier;
import org.belvinia.alligator.service.Parameter;
import org.belvinia.alligator.util.Utility;

/**
 * Ce gestionnaire de services s'occupe de les exécuter localement sur la
 * machine.
 * 
 */
@WebService
abstract public class LocalBase implements Services
{
	/**
	 * Logger utilisé par ce gestionnaire de services pour stocker les
	 * différents messages de traçage.
	 * 
	 */
	final protected Logger									logger				= Logger.getLogger( getClass().getName() );

	/**
	 * Instance du serveur.
	 * 
	 */
	final protected Alligator								server				= Alligator.server();
	/**
	 * Dictionnaire associant un identifiant d'exécution au 'Runner' qui la
	 * gère.
	 * 
	 */
	final private Map<Identifier, Runner>					runningServices		= new ConcurrentHashMap<Identifier, Runner>();
	/**
	 * Collection des œufs déjà créés et prêts à être utilisés.
	 * 
	 */
	final private Queue<EggWS>								unusedEggs			= new ConcurrentLinkedQueue<EggWS>();

	/**
	 * Retourne les informations sur toutes les exécutions gérées par ce
	 * gestionnaire.
	 * 
	 */
	@Override
	final public Execution[] executions()
	{
		// Snapshot of the registered runs. A killed run has already left the map and is not
		// listed. The order follows the concurrent map's iteration, which is unspecified.
		final List<Execution> result = new ArrayList<Execution>();
		for( final Runner runner : runningServices.values() )
		{
			result.add( runner.execution() );
		}
		return result.toArray( new Execution[result.size()] );
	}

	/**
	 * Retourne un service local donné par sa description.
	 * 
	 * @param description
	 *        Description du service à rechercher
	 * 
	 * @return Le service correspondant à la description
	 */
	private ServiceWS findService( final Description description )
	{
		// Matches on the identifier alone and returns the first hit; parameter values and the
		// other description fields play no part. An unknown identifier throws
		// IllegalArgumentException.
		logger.finest( "Searching description '" + description + "'..." );
		for( final ServiceWS service : services() )
		{
			if( service.description().identifier().equals( description.identifier() ) )
			{
				return service;
			}
		}
		final String message = "Service '" + description.identifier() + "' does not exist, or is not available.";
		logger.warning( message );
		throw new IllegalArgumentException( message );
	}

	/**
	 * Itère sur les paramètres d'un service afin de vérifier qu'ils sont tous
	 * affectés.
	 * 
	 * @param description
	 *        Description du service
	 * 
	 * @param direction
	 *        La sens de fonctionnement du paramètre à vérifier. Seulement IN
	 *        (paramètre d'entrée seul) et INOUT (paramètre mixte) sont
	 *        vérifiés
	 */
	private void checkParameters( final Description description, final Parameter.Direction direction )
	{
		logger.finer( "Checking parameters..." );
		// Stops at the first parameter that is still formal (unset) and throws
		// IllegalArgumentException naming it. A description with no parameters always passes. Only
		// IN and IN_OUT are handled; any other direction raises AssertionError.
		for( final Parameter<?> parameter : description.parameters() )
		{
			switch( direction )
			{
				case IN :
					if( parameter.isInput() && parameter.isFormalParameter() )
					{
						final String message = "Input parameter '" + parameter.getName() + "' is not set.";
						logger.warning( message );
						throw new IllegalArgumentException( message );
					}
					break;
				case IN_OUT :
					// Under IN_OUT, output parameters must be set too, not only inputs.
					if( (parameter.isInput() || parameter.isOutput()) && parameter.isFormalParameter() )
					{
						final String message = "Input/Output parameter '" + parameter.getName() + "' is not set.";
						logger.warning( message );
						throw new IllegalArgumentException( message );
					}
					break;
				default :
					throw new AssertionError();
			}
		}
	}

	/**
	 * Retourne la liste de tous les services disponibles.
	 * 
	 */
	@Override
	final public Description[] getAvailableServices()
	{
		logger.fine( "Retrieving services..." );
		// Duplicates are collapsed through Description.equals, and the array order is unspecified.
		final Set<Description> result = new HashSet<Description>();
		for( final ServiceWS service : services() )
		{
			final Description description = service.description();
			result.add( description );
		}
		return result.toArray( new Description[result.size()] );
	}

	//
	// Cet objet permet de disposer d'une variable communiquée à l'intérieur
	// d'une anonymous inner class.
	//
	static final class URLContainer
	{
		/**
		 * Stays null until the egg's URL has been read, so process lines logged before that are
		 * prefixed with "null: ".
		 */
		private URL	url;

		public static URLContainer create()
		{
			return new URLContainer();
		}

		public URL url()
		{
			return url;
		}

		public URLContainer url( URL url )
		{
			this.url = url;
			return this;
		}
	}

	//
	// Un 'Runner' associe une tâche en cours d'exécution à son service et à son
	// descripteur d'exécution. Il fonctionne comme une 'inner class'.
	//
	@Getter
	@ToString
	@EqualsAndHashCode
	@Accessors( fluent = true )
	private final class Runner implements Runnable
	{
		/**
		 * Lombok generates execution(), executor() and future(). service() is written by hand
		 * below, so Lombok does not generate it.
		 */
		private final Execution		execution;
		private final Executor		executor	= new DefaultExecutor();
		private final Future<?>		future;

		/**
		 * Polls every 500 ms until run() has configured the egg or the task has ended (including
		 * failure or cancellation). Callers therefore never reach an egg that is still being
		 * created or configured. Interruption restores the flag and becomes IllegalStateException.
		 */
		public EggWS service()
		{
			while( true )
			{
				synchronized( this )
				{
					if( isAccessible || future.isDone() )
					{
						return service;
					}
				}
				try
				{
					Thread.sleep( 500 );
				}
				catch( final InterruptedException e )
				{
					Thread.currentThread().interrupt();
					throw new IllegalStateException( e );
				}
			}
		}

		/**
		 * Assigned in the constructor before the task is submitted. isAccessible is written and
		 * read only under this runner's lock.
		 */
		private EggWS	service		= null;
		private boolean	isAccessible	= false;

		/**
		 * Crée un nouvel œuf.
		 * 
		 */
		private void createEgg()
		{
			// Called only from the constructor while the unusedEggs lock is held, so two runners
			// never launch two eggs for the same empty queue. The new egg goes into unusedEggs;
			// the caller removes it afterwards.
			logger.fine( "Creating new egg..." );

			//
			// Lancer un processus local qui instancie un nouvel
			// œuf et dont on récupère l'URL.
			//
			try
			{
				//
				// 0. Fichier temporaire pour récupérer l'URL de l'œuf.
				//
				final File urlfile = File.createTempFile( "egg-url", ".txt", Configuration.instance().temporaryDirectory() );
				final URLContainer container = URLContainer.create();

				//
				// 1. Rediriger la sortie du processus vers le logger.
				//
				final LogOutputStream os = new LogOutputStream()
				{
					@Override
					protected void processLine( final String line, final int level )
					{
						// Every level prefix is 8 characters wide, e.g. "FINE   :" and "WARNING:".
						// A line with no known prefix is dropped.
						if( line.startsWith( "FINEST :" ) )
						{
							logger.finest( container.url() + ": " + line );
						}
						else if( line.startsWith( "FINER  :" ) )
						{
							logger.finer( container.url() + ": " + line );
						}
						else if( line.startsWith( "FINE   :" ) )
						{
							logger.fine( container.url() + ": " + line );
						}
						else if( line.startsWith( "CONFIG :" ) )
						{
							logger.config( container.url() + ": " + line );
						}
						else if( line.startsWith( "INFO   :" ) )
						{
							logger.info( container.url() + ": " + line );
						}
						else if( line.startsWith( "WARNING:" ) )
						{
							logger.warning( container.url() + ": " + line );
						}
						else if( line.startsWith( "SEVERE :" ) )
						{
							logger.severe( container.url() + ": " + line );
						}
					}
				};
				// Standard output and standard error share one stream, so both pass through the
				// same prefix filter.
				final PumpStreamHandler handler = new PumpStreamHandler( os, os );

				//
				// 2. Préparer les paramètres pour l'exécution du
				// processus.
				//
				executor.setStreamHandler( handler );
				executor.setWorkingDirectory( new File( System.getProperty( "user.dir" ) ) );
				// A timeout of -1 means the watchdog never fires by itself. It is installed so
				// unload can destroy the process.
				executor.setWatchdog( new ExecuteWatchdog( -1 ) );
				final CommandLine command = new CommandLine( new File( "alligatord" ) );
				// The child learns where to write its URL from the temporary file's absolute path.
				command.addArgument( "launch-egg" ).addArgument( urlfile.getAbsolutePath() );

				// 2.1 Lancer le processus
				executor.execute( command, new DefaultExecuteResultHandler() );

				// 2.2 Récupérer le résultat dans le fichier temporaire
				try( final BufferedReader in = new BufferedReader( new FileReader( urlfile ) ) )
				{
					String line;
					// The file starts empty and the child runs asynchronously, so reading is
					// retried, without pause, until a non-blank line appears. There is no timeout:
					// this waits as long as the child takes to write.
					do
					{
						line = in.readLine();
					}
					while( line == null || line.trim().equals( "" ) );
					// Only the first non-blank line is used. A malformed URL throws and, through
					// the catch below, becomes IllegalArgumentException.
					container.url( new URL( line ) );
				}
				finally
				{
					// The file is deleted whether or not the URL could be read.
					urlfile.delete();
				}
				logger.info( "Egg runs on: " + container.url() );

				//
				// 3. Ajouter l'œuf correspondant à la liste des œufs
				// non utilisés.
				//
				final EggWS created = Client.local().make( EggWS.class, container.url() );
				unusedEggs.add( created );
			}
			catch( final Exception e )
			{
				logger.warning( "Cannot create egg, because: " + e.getMessage() );
				logger.throwing( getClass().getName(), "void createEgg()", e );
				// Every failure, including a failed launch or a malformed URL, is rethrown as
				// IllegalArgumentException with its cause.
				throw new IllegalArgumentException( e );
			}
		}

		/**
		 * Crée un nouveau processus chargé de l'exécution d'un service.
		 * 
		 * @param description
		 *        Description du service à exécuter
		 */
		private Runner( final Description description )
		{
			// Steps run in order: environment, execution record, egg, then task submission. A
			// failure before submission registers nothing. An egg already taken is cleared and put
			// back in the queue.
			try
			{
				//
				// 1. Préparer l'environnement d'exécution.
				//

				//
				// a) Répertoire temporaire.
				//
				final File directory = Utility.createTemporaryDirectory();

				//
				// b) Identifiant de l'exécution.
				//
				final Identifier identifier = Identifier.create( Configuration.instance().baseURL(), directory.getName() );

				//
				// c) Récupération des informations.
				//
				final Class<?> implementation = findService( description ).implementation();
				final File managerjar = server.managersLoader().jarOf( LocalBase.this );
				final String managername = LocalBase.this.getClass().getName();
				// The service is looked up a second time here; this call also throws if it is no
				// longer available.
				final File servicejar = jarOf( findService( description ) );
				final String servicename = implementation.getName();

				//
				// d) Lien direct vers l'exécution du service et sa
				// description.
				//
				execution = new Execution() //
						.directory( directory ) //
						.identifier( identifier ) //
						.description( description ) //
						.managerjar( managerjar ) //
						.servicejar( servicejar ) //
						.managerclass( managername ) //
						.serviceclass( servicename ) //
						.creation( new Date() );

				//
				// e) Obtenir un œuf non utilisé (et créer un œuf au
				// besoin).
				//
				EggWS egg = null;
				// Check, create and remove happen under the queue's lock, so another runner cannot
				// take the egg just created. An egg whose clear() fails is exited and dropped, and
				// another is tried. There is no retry limit: the loop ends only once an egg
				// clears.
				while( egg == null )
				{
					synchronized( unusedEggs )
					{
						if( unusedEggs.isEmpty() )
						{
							createEgg();
						}
						try
						{
							egg = unusedEggs.remove();
							egg.clear();
						}
						catch( final Throwable e )
						{
							logger.warning( "Cannot clear egg, because: " + e );
							try
							{
								// A failure to exit the broken egg is ignored; the egg is
								// discarded either way.
								egg.exit();
							}
							catch( final Throwable x )
							{
							}
							egg = null;
						}
					}
				}
				// Set before submission so run() always finds the egg, and so the catch below can
				// tell whether an egg was taken.
				service = egg;

				//
				// 2. Lancer la tache de fond pour continuer
				// l'exécution.
				//
				future = server.executionPool().submit( this );
			}
			catch( final Throwable e )
			{
				// L'œuf n'est rendu que s'il a déjà été obtenu.
				if( service != null )
				{
					service.clear();
					unusedEggs.add( service );
				}
				// Every failure reaches the caller as IllegalArgumentException carrying the
				// original cause.
				throw new IllegalArgumentException( e.getMessage(), e );
			}
		}

		/**
		 * Exécute la tâche de fond.
		 * 
		 */
		@Override
		public void run()
		{
			// The order matters: create, configure, mark accessible, run. service() unblocks only
			// at step 4, so state queries always see a configured egg. If a step throws, the later
			// timestamps stay unset and the future ends exceptionally, which also unblocks
			// service().
			logger.finer( "Launching execution " + execution.identifier() + "..." );
			service.create( execution );

			//
			// 3. Présenter au service à exécuter sa description afin
			// qu'il la configure.
			//
			logger.finer( "Configuring service " + execution.identifier() + "..." );
			execution.configuration( new Date() );
			service.configure( execution.description() );

			//
			// 4. Déclarer le service comme étant exécutable.
			//
			synchronized( this )
			{
				isAccessible = true;
			}

			//
			// 5. Demander l'éxécution du service.
			//
			logger.finer( "Running service" + execution.identifier() + "..." );
			execution.start( new Date() );
			service.run();
			logger.finer( "End of service" + execution.identifier() + "." );
			execution.end( new Date() );
		}
	}

	/**
	 * Lance l'exécution asynchrone d'un service.
	 * 
	 * @param description
	 *        Description du service à lancer et des valeurs des paramètres
	 */
	@Override
	final public Identifier asynchronousCall( final Description description ) throws IllegalArgumentException, InstantiationException
	{
		logger.info( "Starting asynchronous call of service..." );
		// Only inputs are checked, and all of them must be set before any directory or egg is
		// created.
		checkParameters( description, Parameter.Direction.IN );

		//
		// 1. Créer un nouveau processus chargé d'exécuter le
		// service.
		//
		final Runner data = new Runner( description );
		// Registered only after construction succeeded, so a failed launch leaves no entry. The
		// task may already be running when this line executes.
		runningServices.put( data.execution().identifier(), data );

		//
		// 2. Retourner l'identifiant de l'exécution a l'appelant
		//
		return data.execution().identifier();
	}

	/**
	 * Retourne la Description du service et de ses paramètres, dans leur état
	 * courant, tels que calculés par le travail si celui-ci est toujours en
	 * cours d'exécution, ou dans leur état de fin d'exécution sinon.
	 * 
	 */
	@Override
	final public Description getCurrentState( final Identifier identifier )
	{
		logger.fine( "Obtaining current state of execution " + identifier + "..." );
		// Through service(), this may block until the run has been configured.
		final Runner data = executionOf( identifier );

		//
		// 1. Obtenir la Description du processus en cours
		// d'exécution.
		//
		data.service().refresh();
		final Description result = data.service().description();

		//
		// 2. Retourner la Description au programme appelant.
		//
		return result;
	}

	/**
	 * Permet de modifier les paramètres d'un service en cours d'exécution.
	 * Seuls sont répercutés les nouveaux paramètres.
	 * 
	 */
	@Override
	final public void update( final Identifier identifier, final Description description )
	{
		logger.fine( "Updating execution " + identifier + "..." );
		final Runner data = executionOf( identifier );

		//
		// 1. Calculer les paramètres qui ont changées.
		//
		logger.finest( "Computings changed parameters..." );
		// Each client parameter is compared with every service parameter. A pair counts as the
		// same parameter through equalsUnset, and the client's value is sent only for an editable
		// input whose value differs. Example: client x=5 against service x=3 sends x=5; client x=3
		// sends nothing.
		final List<Parameter<?>> changed = new ArrayList<Parameter<?>>();
		for( final Parameter<?> clientParameter : description.parameters() )
		{
			for( final Parameter<?> serviceParameter : data.service().description().parameters() )
			{
				if( clientParameter.isInput() && clientParameter.isEditable() && clientParameter.equalsUnset( serviceParameter ) )
				{
					if( !clientParameter.equals( serviceParameter ) )
					{
						logger.fine( "Parameter " + clientParameter + " changed." );
						changed.add( clientParameter );
					}
				}
			}
		}

		logger.finest( "Updating service execution..." );
		// An empty array is still passed, so the egg's update runs even when nothing changed.
		data.service().update( changed.toArray( new Parameter[changed.size()] ) );
	}

	/**
	 * Indique si l'exécution demandée est terminée.
	 * 
	 * @param identifier
	 *        Identifiant de l'exécution du service
	 * @return Vrai si l'exécution est terminée, faux sinon
	 */
	@Override
	final public boolean isFinished( final Identifier identifier )
	{
		logger.fine( "Searching identifier '" + identifier + "'..." );
		final Runner data = executionOf( identifier );
		// Also true when the task failed. A cancelled run throws in executionOf instead.
		return data.future().isDone();
	}

	/**
	 * Met le manager en attente bloquante d'une exécution de service.
	 * 
	 * @param identifier
	 *        Identifiant de l'exécution du service
	 */
	@Override
	final public void wait( final Identifier identifier )
	{
		logger.fine( "Waiting for the end of execution " + identifier + "..." );
		final Runner data = executionOf( identifier );

		//
		// 1. Attendre la fin d'exécution de la tâche.
		//
		logger.finest( "Waiting until execution is finished..." );
		try
		{
			// Returns normally whether the task completed or failed; failures are read through
			// getErrors.
			data.future().get();
		}
		catch( final InterruptedException e )
		{
			// NOP
		}
		catch( final ExecutionException e )
		{
			// NOP
		}
	}

	/**
	 * Demande l'arrêt anormal de l'exécution identifiée.
	 * 
	 * @param identifier
	 *        Identifiant de l'exécution du service
	 */
	@Override
	final public void kill( final Identifier identifier )
	{
		logger.fine( "Killing execution " + identifier + "..." );
		final Runner data = executionOf( identifier );

		//
		// 1. Détacher l'exécution du service et détruire l'œuf
		//
		try
		{
			// Removed first, so the identifier is unknown afterwards even if killing the egg
			// throws.
			runningServices.remove( identifier );
			data.service().kill();

			//
			// 2. Arrêter la tâche (simultanément s'il s'agit d'une
			// 'annulation' d'exécution)
			//
			if( !data.future.isDone() )
			{
				logger.finest( "Cancelling task..." );
				data.future().cancel( true );
			}
		}
		finally
		{
			// The egg is always cleared and queued for reuse, even when kill or cancellation
			// failed.
			data.service().clear();
			unusedEggs.add( data.service() );
		}
	}

	/**
	 * Obtient la liste des erreurs de l'exécution spécifiée.
	 * 
	 * @param identifier
	 *        Identifiant de l'exécution du service
	 */
	@Override
	final public String[] getErrors( Identifier identifier )
	{
		logger.fine( "Retrieving error messages of execution " + identifier + "..." );
		final Runner data = executionOf( identifier );
		return data.service().errors();
	}

	/**
	 * Teste si cet identifiant correspond à une exécution avec le Manager
	 * Local.
	 * 
	 * @param identifier
	 *        Identifiant à tester
	 * 
	 * @return Vrai si le manager gère cette exécution
	 */
	@Override
	final public boolean handles( final Identifier identifier )
	{
		logger.finest( "Searching identifier '" + identifier + "'..." );
		// Unlike executionOf, this still counts a registered run whose task was cancelled.
		final Runner data = runningServices.get( identifier );
		return data != null;
	}

	/**
	 * Retourne le tableau des exemples de lancement du service demandé.
	 * 
	 */
	@Override
	final public Example[] getExamples( final Description description )
	{
		logger.fine( "Searching service '" + description.identifier() + "'..." );
		final ServiceWS service = findService( description );

		logger.fine( "Obtaining invocation examples for the service..." );
		return service.examples();
	}

	/**
	 * Phase de chargement.
	 * 
	 */
	@Override
	final public void load()
	{
	}

	/**
	 * Phase de déchargement.
	 * 
	 */
	@Override
	final public void unload()
	{
		// kill puts each killed egg back into unusedEggs, so the next loop exits those eggs too.
		for( final Execution execution : executions() )
		{
			kill( execution.identifier() );
		}
		for( final EggWS egg : unusedEggs )
		{
			egg.exit();
		}
		// Only runs registered after the snapshot above remain in the map here.
		for( final Runner runner : runningServices.values() )
		{
			runner.executor().getWatchdog().destroyProcess();
		}
	}

	/**
	 * Retourne le données associées à une exécution donnée par son identifiant.
	 * 
	 * @param identifier
	 *        Idnetifiant de l'exécution du service
	 */
	private Runner executionOf( final Identifier identifier ) throws IllegalStateException
	{
		logger.finest( "Searching identifier '" + identifier + "'..." );
		final Runner data = runningServices.get( identifier );
		// A cancelled task is treated as absent even while its entry is still in the map.
		if( data == null || data.future.isCancelled() )
		{
			final String message = "Identifier '" + identifier + "' does not exist (maybe anymore).";
			logger.warning( message );
			throw new IllegalStateException( message );
		}
		return data;
	}

	//
	// Accesseurs :
	//

	@Accessors( fluent = true )
	@Getter
	protected InitializationState	initializationState	= InitializationState.NOT_INITIALIZED;

	/**
	 * Returns this so calls can be chained.
	 */
	protected LocalBase initializationState( InitializationState initializationState )
	{
		this.initializationState = initializationState;
		return this;
	}

	public Logger logger()
	{
		return logger;
	}

	public Alligator server()
	{
		return server;
	}

	/**
	 * Returns the live map, and the accessor below returns the live queue, so changes made through
	 * them act on this manager.
	 */
	public Map<Identifier, Runner> runningServices()
	{
		return runningServices;
	}

	public Queue<EggWS> unusedEggs()
	{
		return unusedEggs;
	}
}
