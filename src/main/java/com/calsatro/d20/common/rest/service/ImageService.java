package com.calsatro.d20.common.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.rest.exceptions.CreatureImageExcaption;
import com.calsatro.d20.common.rest.exceptions.UnsupportedFunctionalityException;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.pc.PC;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESEntity;
import com.calsatro.res.server.RESServer;
import com.calsatro.transport.exceptions.TransportException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Creature images of the campaign's RES folder (category CTR), which the web server serves
 * under its own paths, e.g. CTR/Module/orc.png. The first path segment of an image is its module.
 */
@Service
public class ImageService {

	private static final String CATEGORY = ImageProvider.Categories.CREATURE;

	private AbstractApp abstractApp;
	private final ObjectMapper objectMapper = new ObjectMapper();

	public void setAbstractApp(AbstractApp abstractApp) {
		this.abstractApp = abstractApp;
	}

	/**
	 * One object per module, e.g. [{"Monsters": {"130": "orc.png", "131": "goblin.png"}}].
	 */
	public ArrayNode getAllImages() throws CreatureImageExcaption, UnsupportedFunctionalityException {
		Collection<RESEntity> listing;
		try {
			if (abstractApp instanceof DM)
				listing = ((DM) abstractApp).accessRES().getListing(CATEGORY);
			else if (abstractApp instanceof PC)
				listing = ((PC) abstractApp).accessRES().getListing(CATEGORY);
			else
				throw new UnsupportedFunctionalityException();
		} catch (IOException e) {
			throw new CreatureImageExcaption("Cannot list the creature images!");
		}

		Map<String, ObjectNode> modules = new LinkedHashMap<String, ObjectNode>();
		for (RESEntity entity : listing) {
			String key = entity.getFilenameKey().replace('\\', '/');
			int slash = key.indexOf('/');
			String module = slash > 0 ? key.substring(0, slash) : "";
			String name = key.substring(slash + 1);
			ObjectNode images = modules.get(module);
			if (images == null) {
				images = objectMapper.createObjectNode();
				modules.put(module, images);
			}
			images.put(Short.toString(entity.getID()), name);
		}

		ArrayNode result = objectMapper.createArrayNode();
		for (Map.Entry<String, ObjectNode> entry : modules.entrySet()) {
			ObjectNode module = objectMapper.createObjectNode();
			module.set(entry.getKey(), entry.getValue());
			result.add(module);
		}
		return result;
	}

	/**
	 * Stores the image in the module's folder of the GM's RES creatures and returns its new image
	 * ID. Only the bare file and module names are used, so nothing lands outside the category.
	 */
	public short uploadImage(byte[] bytes, String fileName, String module) throws CreatureImageExcaption, UnsupportedFunctionalityException {
		if (!(abstractApp instanceof DM))
			throw new UnsupportedFunctionalityException();
		String name = fileName != null ? new File(fileName).getName() : "";
		String moduleName = module != null ? new File(module).getName() : "";
		if (name.isEmpty() || ".".equals(name) || "..".equals(name) || ".".equals(moduleName) || "..".equals(moduleName))
			throw new CreatureImageExcaption("Incorrect image name!");

		RESServer res = ((DM) abstractApp).accessRES();
		try {
			File dir = res.getCategory(CATEGORY).getRootDir();
			if (!moduleName.isEmpty())
				dir = new File(dir, moduleName);
			FileLibrary.validateDirectory(dir);
			FileLibrary.writeDataToFile(bytes, new File(dir, name));
			res.scanForChanges(CATEGORY);
			return res.getID(CATEGORY, moduleName.isEmpty() ? name : moduleName + "/" + name);
		} catch (UnknownEntityException e) {
			throw new CreatureImageExcaption("Not an image file: " + name);
		} catch (IOException e) {
			throw new CreatureImageExcaption("Error when storing image " + name);
		}
	}

	/**
	 * The creature's image as a path below the RES folder, with the system's separators; "" when the
	 * creature is gone, has one of the reserved images or its image file is missing.
	 */
	public String getLinkForCreature(Long UIN) throws CreatureImageExcaption {
		AbstractCreatureInPlay creature = new CreatureReference(UIN, abstractApp).ctr();
		if (creature == null)
			return "";
		short id = creature.getTemplate().getImageID();
		if (id >= 0 && id < ImageProvider.NUM_RESERVED_IMAGES)
			return "";
		try {
			File file;
			if (abstractApp instanceof DM)
				file = ((DM) abstractApp).accessRES().getEntityFile(CATEGORY, id);
			else if (abstractApp instanceof PC)
				file = ((PC) abstractApp).accessRES().getEntityFile(CATEGORY, id);
			else
				return "";
			String root = abstractApp.accessCampaign().getRES().getAbsolutePath();
			String path = file.getAbsolutePath();
			return path.startsWith(root) ? path.substring(root.length() + 1) : "";
		} catch (UnknownEntityException e) {
			return "";
		} catch (IOException | TransportException e) {
			throw new CreatureImageExcaption("Cannot locate the image of creature " + UIN);
		}
	}
}
