/*
 * Presents services from the configured services directory both as a services manager and as an
 * element loader. Each element-loader method passes straight through to one private Loader field,
 * set up when the instance is constructed. That Loader uses ServiceWS as the returned type,
 * BinaryService as the loadable type, and the directory from Configuration. services() returns
 * loaded(), so both give whatever the Loader currently holds. initialization() only sets the state
 * to INITIALIZED and loads nothing itself.
 */
package org.belvinia.alligator.manager;

import com.google.common.base.Function;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.belvinia.Configuration;
import org.belvinia.alligator.ElementLoader;
import org.belvinia.alligator.InitializationState;
import org.belvinia.alligator.Loader;
import org.belvinia.alligator.ServiceWS;
import org.belvinia.alligator.service.AnnotatedService;
import org.belvinia.alligator.service.BinaryService;

public final class AnnotatedServices extends LocalBase implements ElementLoader<ServiceWS, BinaryService> {

	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	public static AnnotatedServices create() {
		// Each call builds a new instance, and each instance creates its own Loader through the
		// field initializer.
		return new AnnotatedServices();
	}

	/***************************************************************************
	 * ServicesManager
	 **************************************************************************/

	@Override
	public String getName() {
		return "Internal Annotated Services";
	}

	@Override
	public ServiceWS[] services() {
		// Same array source as the element-loader side, so the manager view and the loader view
		// cannot disagree.
		return loaded();
	}

	@Override
	public void initialization() {
		// Marks the manager ready without scanning the directory; loading is left to the Loader
		// calls.
		initializationState(InitializationState.INITIALIZED);
	}

	/***************************************************************************
	 * ElementLoader
	 **************************************************************************/

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public ServiceWS[] loaded() {
		return loader.loaded();
	}

	@Override
	public File jarOf(final ServiceWS element) {
		return loader.jarOf(element);
	}

	@Override
	public ServiceWS loadOnly(final String className) {
		return loader.loadOnly(className);
	}

	@Override
	public ServiceWS loadOnly(final String className, final File jar) {
		return loader.loadOnly(className, jar);
	}

	@Override
	public void refresh() {
		loader.refresh();
	}

	@Override
	public Logger logger() {
		return loader.logger();
	}

	@Override
	public Map<File, String> md5sums() {
		return loader.md5sums();
	}

	@Override
	public Class<BinaryService> loadableClass() {
		return loader.loadableClass();
	}

	@Override
	public Class<ServiceWS> returnedClass() {
		return loader.returnedClass();
	}

	@Override
	public Function<BinaryService, ServiceWS> converter() {
		return loader.converter();
	}

	@Override
	public File directory() {
		return loader.directory();
	}

	/***************************************************************************
	 * Implementation
	 **************************************************************************/

	private final Loader<ServiceWS, BinaryService> loader = Loader.create(
		ServiceWS.class,
		BinaryService.class,
		new Function<BinaryService, ServiceWS>() {
			@Override
			public ServiceWS apply(BinaryService s) {
				// Converter given to the Loader; it wraps a BinaryService as a ServiceWS through
				// AnnotatedService.of.
				return AnnotatedService.of(s);
			}
		},
		Configuration.instance().servicesDirectory());
}
